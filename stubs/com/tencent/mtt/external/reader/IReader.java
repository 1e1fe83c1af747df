package com.tencent.mtt.external.reader;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the host program's reader interface: the calls a host makes on a reader plug-in.
 * The real one ships with the host, which loads the plug-in.
 */
public interface IReader {
    void setActivity(Activity activity);

    void setMainView(View view);

    void setRootView(View view);

    void setWindowNeedGresture(boolean needGresture);

    void setListener(IReaderCallbackListener listener);

    void setLibsPath(String path, String tempPath);

    void openBook(String path, String key);

    void doAction(int action, Object argv0, Object argv1);

    void toFinish();
}
