/*
 * Fills an incoming order against the orders resting at this price strictly in queue order, oldest
 * first, and reports how many lots were matched.
 */
package com.peltalor.api.demo.matching;

import com.peltalor.api.Price;
import com.peltalor.api.demo.DemoOrder;

import java.util.LinkedList;
import java.util.List;

public class FifoMarketPriceLevel extends AbstractMarketPriceLevel {

    public FifoMarketPriceLevel(Price price) {
        super(price);
    }


    @Override
    public int match(DemoOrder order) {
        
        int requiredLots = order.getRequiredLots();
        int originalLots = requiredLots;
        
        List<DemoOrder> toRemove = new LinkedList<>();
        // Each resting order gives up at most what the incoming order still needs. Example:
        // resting orders of 3 and 5 against an incoming 6 fill the first fully, take 3 from the
        // second and leave it with 2, and return 6. Both sides are filled at the level's price,
        // and working volume drops by the same amount.
        for (DemoOrder next : getOrders()) {
            int availableLots = next.getRequiredLots();
            if (availableLots <= requiredLots) {
                next.fill(availableLots, price);
                next.updateState();
                order.fill(availableLots, price);
                requiredLots -= availableLots;
                adjustWorkingVolume(-availableLots);
                toRemove.add(next);
            } else {
                next.fill(requiredLots, price);
                next.updateState();
                order.fill(requiredLots, price);
                adjustWorkingVolume(-requiredLots);
                requiredLots = 0;
            }
            
            if (requiredLots == 0) {
                break;
            }
            
        }
        // Fully filled orders are removed after the loop because removing from the list inside the
        // for-each would throw ConcurrentModificationException; the market price order reference
        // is cleared if it was among them.
        getOrders().removeAll(toRemove);
        if (toRemove.contains(marketPriceOrder)) {
            marketPriceOrder = null;
        }
        
        // The lots actually matched, which is less than the requirement when the level runs out.
        return originalLots - requiredLots;
    }
}
