// Stand-in for the Earl RSS parser's com.einmalfel.earl.Feed (com.einmalfel:earl is not served here).
// A parsed feed: its items in document order.
package com.einmalfel.earl;

import java.util.List;

public interface Feed {

    List<? extends Item> getItems();
}
