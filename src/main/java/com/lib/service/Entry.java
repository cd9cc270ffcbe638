/*
 * Holds one string resource: its name (tag), type, text and, for arrays, its item list, with an
 * ordered comparison of item lists.
 */
package com.lib.service;

import java.util.ArrayList;
import java.util.List;

public class Entry {
    private final String tag;
    private String type, text;
    private List<String> items;

    public Entry(String type, String tag, String text) {
        this.tag = tag;
        this.type = type;
        this.text = text;
        // The list is created only when the tag, not the type, contains "array"; otherwise items
        // stays null.
        if(tag.contains("array")){
            items = new ArrayList<>();
        }
    }

    public Entry(String type, String tag, List<String> items) {
        this.type = type;
        this.tag = tag;
        this.items = items;
        this.text = "";
    }

    public String getTag() {
        return tag;
    }

    public List<String> getItems() {
        return items;
    }

    /**
     * Ignored unless the tag contains "array".
     */
    public void setItems(List<String> items) {
        if(tag.contains("array"))
            this.items = items;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * True only when both lists are non-null, of equal size and equal item by item in order; two
     * nulls compare false.
     */
    public boolean itemsEqual(List<String> items){
        if(this.items == null || items == null)
            return false;
        if(this.items.size() != items.size())
            return false;
        for (int i = 0; i < this.items.size(); i++) {
            if(!this.items.get(i).equals(items.get(i))){
                return false;
            }
        }
        return true;
    }
}
