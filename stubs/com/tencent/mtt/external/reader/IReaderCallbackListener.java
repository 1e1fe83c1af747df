package com.tencent.mtt.external.reader;

/**
 * Stand-in for the host program's listener interface: how a reader plug-in answers its host.
 * The real one ships with the host, which hands an implementation to the plug-in.
 */
public interface IReaderCallbackListener {
    void callbackAction(int action, Object arg, Object extra);

    void notifyScrollThumbRatio(float ratio);

    void onScaleBegin(float scale);

    void onScaleEnd(float scale);

    void onScroll(float ratio);

    void onScrollBegin(float ratio);

    void onScrollEnd(float ratio);

    void onSingleTap(int x, int y);

    void openBookFailed();
}
