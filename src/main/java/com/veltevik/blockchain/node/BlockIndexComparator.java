/*
 * Orders Block objects by ascending index; Long.compare is used because subtracting two long
 * indexes could overflow and flip the sign of the result.
 */
package com.veltevik.blockchain.node;

import com.veltevik.blockchain.obj.Block;

import java.util.Comparator;

final class BlockIndexComparator implements Comparator {
    public int compare(Object obj1, Object obj2) {
        return Long.compare(((Block) obj1).getIndex(), ((Block) obj2).getIndex());
    }

}
