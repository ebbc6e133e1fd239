package com.fensatec;

/**
 * Base of the plug-in providers. A provider registers itself with FNLifecycleBroadcast and gets
 * the events the core sends; the defaults do nothing.
 */
public class BaseAnalysisProvider {
    protected final FNContext context;

    public BaseAnalysisProvider(FNContext ctx) {
        context = ctx;
        FNLifecycleBroadcast.getInstance().register(this);
    }

    public void onAccountRequestFinished() {
    }

    public void onFoldFloatsRoundView(int index) {
    }

    public void onFetchInsertionGameInfo(int type) {
    }
}
