package com.peltalor.stas.sessionServer;

import com.peltalor.stas.PreAllocatedOrderIdsReq;
import com.peltalor.stas.StasConnection;
import com.peltalor.stas.StasObjectListener;
import com.peltalor.stas.StasPreAllocatedOrderIDs;

import java.util.ArrayList;
import java.util.List;

/**
 * To be able to do ID pooling we need this class. Remove it to remove
 * support for Pre-allocated order id.
 * 
 */
class PreAllocOrderIDMgr implements StasObjectListener<PreAllocatedOrderIdsReq>{

    /**
     * The counter is static, so every instance shares it. Each request takes the next 100
     * consecutive ids: the first gets 10000 to 10099, the next 10100 to 10199. The counter
     * restarts at 10000 when the class is reloaded.
     */
    private static int maxOrderId = 10000;
    PreAllocOrderIDMgr() {
        PreAllocatedOrderIdsReq.MESSAGE_HANDLER.addListener(this);
    }
    
    public void newObject(PreAllocatedOrderIdsReq object, StasConnection connection) {
        StasPreAllocatedOrderIDs orderIds = new StasPreAllocatedOrderIDs();
        List<String> oidList = new ArrayList<String>();
        for (int i = 0; i < 100; i++) {
            String oid = "" + maxOrderId++;
            oidList.add(oid);
        }
        orderIds.setOrderIds(oidList);
        connection.write(orderIds);
        
    }

}
