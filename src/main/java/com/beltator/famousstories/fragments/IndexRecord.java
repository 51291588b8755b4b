/*
 * One index entry, either a stream or an item, with nested items.
 */
package com.beltator.famousstories.fragments;

import java.util.ArrayList;

public class IndexRecord {
    String type;
    String idStream;
    String idItem;
    String title;

    ArrayList<IndexRecord> subItems;
}
