// Stand-in for the GrowthPush SDK (no registry serves it): the default receive handler.
package com.growthpush.handler;

public class DefaultReceiveHandler extends BaseReceiveHandler {

    public DefaultReceiveHandler(Callback callback) {
        super(callback);
    }
}
