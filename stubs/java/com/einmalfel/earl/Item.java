// Stand-in for the Earl RSS parser's com.einmalfel.earl.Item (com.einmalfel:earl is not served here).
// One feed item; a field missing from the feed is null.
package com.einmalfel.earl;

import java.util.Date;

public interface Item {

    String getTitle();

    String getLink();

    Date getPublicationDate();

    String getDescription();
}
