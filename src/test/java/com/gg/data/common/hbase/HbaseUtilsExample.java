/*
 * Runs the HbaseUtils calls once against an HBase that is already running: it creates the table if
 * it is absent, writes one cell and then a batch, and prints each read and range scan so the
 * results can be checked by eye.
 */
package com.gg.data.common.hbase;

import com.gg.data.common.hbase.entity.PutHelp;

import java.util.Arrays;

/**
 * @Description: HbaseUtils的使用示例, 对已运行的hbase(hbase-site.xml或localhost:2181)
 */
public class HbaseUtilsExample {

    public static void main(String[] args) throws Exception {
        HbaseUtils hbaseUtils = HbaseUtils.getInstance();
        String table = "example";
        // The existence check lets the example be rerun, since a second create of the same table
        // is expected to throw.
        if (!hbaseUtils.tableExists(table)) {
            hbaseUtils.createTable(table, new String[]{"row2", "row3"});
            System.out.println("created table " + table);
        }
        System.out.println("tableExists: " + hbaseUtils.tableExists(table));

        hbaseUtils.put(table, "row1", "name", "Alice");
        hbaseUtils.put(table, Arrays.asList(
                new PutHelp().setRowkey("row1").setKey("age").setValue("30"),
                new PutHelp().setRowkey("row2").setKey("name").setValue("Bob"),
                new PutHelp().setRowkey("row2").setKey("age").setValue("25"),
                new PutHelp().setRowkey("row3").setKey("name").setValue("Carol")));

        System.out.println("getByRowKeyAndKey row1 name: " + hbaseUtils.getByRowKeyAndKey(table, "row1", "name"));
        System.out.println("getByRowKey row1: " + hbaseUtils.getByRowKey(table, "row1"));
        System.out.println("getByRowKeyAndKeys row2 [age]: " + hbaseUtils.getByRowKeyAndKeys(table, "row2", new String[]{"age"}));
        // The end row key is exclusive, as the scan test expects, so this prints only row1 and
        // row2.
        System.out.println("scanByStartEndRowKey row1..row3: " + hbaseUtils.scanByStartEndRowKey(table, "row1", "row3"));
        // Rows without an age column are left out, so row3 is skipped and only the age maps of
        // row1 and row2 are printed.
        System.out.println("scanByStartEndRowKeyAndKeys row1..row4 [age]: "
                + hbaseUtils.scanByStartEndRowKeyAndKeys(table, "row1", "row4", new String[]{"age"}));
    }
}
