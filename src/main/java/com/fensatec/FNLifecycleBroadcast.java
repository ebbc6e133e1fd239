/*
 * Fans each core lifecycle event out to every provider that registered through
 * BaseAnalysisProvider's constructor, in registration order. The list is copy-on-write, so a
 * provider registered during a delivery does not disturb that loop and receives only later events.
 */
package com.fensatec;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each core event to every registered provider.
 */
public class FNLifecycleBroadcast {
    private static final FNLifecycleBroadcast instance = new FNLifecycleBroadcast();
    private final List<BaseAnalysisProvider> providers = new CopyOnWriteArrayList<BaseAnalysisProvider>();

    public static FNLifecycleBroadcast getInstance() {
        return instance;
    }

    /**
     * There is no duplicate check, so a provider registered twice gets each event twice.
     */
    public void register(BaseAnalysisProvider provider) {
        providers.add(provider);
    }

    public void onAccountRequestFinished() {
        for (BaseAnalysisProvider p : providers) {
            p.onAccountRequestFinished();
        }
    }

    public void onFoldFloatsRoundView(int index) {
        for (BaseAnalysisProvider p : providers) {
            p.onFoldFloatsRoundView(index);
        }
    }

    public void onFetchInsertionGameInfo(int type) {
        for (BaseAnalysisProvider p : providers) {
            p.onFetchInsertionGameInfo(type);
        }
    }
}
