package com.gg.data.common.hbase.entity;

/**
 * @Description: 用于批量put的时候接受数据的辅助对象
 * <p>
 * Holds one cell for a batch put. Setters return this for chaining. All three fields must be
 * non-null, because put converts each one to bytes.
 */
public class PutHelp {
    private String rowkey;
    private String key;
    private String value;


    public String getRowkey() {
        return rowkey;
    }

    public PutHelp setRowkey(String rowkey) {
        this.rowkey = rowkey;
        return this;
    }

    public String getKey() {
        return key;
    }

    public PutHelp setKey(String key) {
        this.key = key;
        return this;
    }

    public String getValue() {
        return value;
    }

    public PutHelp setValue(String value) {
        this.value = value;
        return this;
    }
}
