/*
 * Generic holder for one page of items with its paging numbers.
 */
package com.bratelio.sleep_detective.network;

import java.util.List;

public class PageResult<T> {
    public List<T> list;
    public int page;
    public int pageSize;
    public long total;
}
