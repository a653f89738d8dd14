/*
 * Checks HbaseUtils against an HBase mini cluster that runs in this process and is started once
 * for the class. Each test writes under its own row-key prefix into the one shared table, or uses
 * a table name of its own, so tests do not depend on the order they run in. Reads are compared as
 * maps from column name to value. Absent rows and columns are expected as null, or left out of
 * scan results.
 */
package com.gg.data.common.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.gg.data.common.hbase.entity.PutHelp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.RegionLocator;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * @Description: HbaseUtils的测试, 全部通过本地hbase
 */
public class HbaseUtilsTest {

    /**
     * Shared by all tests and created once in startHbase, so row keys across tests must not
     * collide.
     */
    private static final String TABLE = "data";

    private static HBaseTestingUtility hbase;

    private static HbaseUtils hbaseUtils;

    @BeforeClass
    public static void startHbase() throws Exception {
        // Start is synchronized and keeps the first cluster, so further calls in the same process
        // return the running instance instead of starting a second one.
        hbase = LocalHbase.start();
        hbaseUtils = HbaseUtils.getInstance();
        hbaseUtils.createTable(TABLE);
    }

    /**
     * Pairs alternating arguments as key then value, so map("a", "1", "b", "2") gives {a=1, b=2},
     * and an odd count throws ArrayIndexOutOfBoundsException.
     */
    private static Map<String, String> map(String... keyValues) {
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put(keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    @Test
    public void createTableThenExistsAndSecondCreateFails() throws Exception {
        hbaseUtils.createTable("plain");
        assertTrue(hbaseUtils.tableExists("plain"));
        // The expected RuntimeException is caught and ignored, so only a second create that
        // succeeds fails the test.
        try {
            hbaseUtils.createTable("plain");
            fail("a second create of the same table must fail");
        } catch (RuntimeException expected) {
        }
    }

    @Test
    public void createTableWithSplitKeysSortsAndDropsDuplicates() throws Exception {
        // The duplicate 1000 collapses and the keys are sorted to 1000, 3000, which should split
        // the table into three regions: below 1000, 1000 to 3000, and from 3000 on.
        hbaseUtils.createTable("split", new String[]{"3000", "1000", "1000"});
        try (RegionLocator locator = hbase.getConnection().getRegionLocator(TableName.valueOf("split"))) {
            assertEquals(3, locator.getAllRegionLocations().size());
        }
    }

    @Test
    public void tableExistsIsFalseForUnknownTable() throws Exception {
        assertFalse(hbaseUtils.tableExists("never_created"));
    }

    @Test
    public void putOneCellThenReadIt() throws Exception {
        hbaseUtils.put(TABLE, "p1", "name", "值1");
        assertEquals("值1", hbaseUtils.getByRowKeyAndKey(TABLE, "p1", "name"));
        // A missing column in an existing row and a missing row must both give null rather than
        // throw.
        assertNull(hbaseUtils.getByRowKeyAndKey(TABLE, "p1", "missing"));
        assertNull(hbaseUtils.getByRowKeyAndKey(TABLE, "p_missing", "name"));

        hbaseUtils.put(TABLE, "p2", "名字", "值2");
        assertEquals("值2", hbaseUtils.getByRowKeyAndKey(TABLE, "p2", "名字"));
        assertEquals(map("名字", "值2"), hbaseUtils.getByRowKey(TABLE, "p2"));
    }

    @Test
    public void batchPutWritesAllOrNothing() throws Exception {
        hbaseUtils.put(TABLE, Arrays.asList(
                new PutHelp().setRowkey("b1").setKey("a").setValue("1"),
                new PutHelp().setRowkey("b1").setKey("b").setValue("2"),
                new PutHelp().setRowkey("b2").setKey("a").setValue("3")));
        assertEquals(map("a", "1", "b", "2"), hbaseUtils.getByRowKey(TABLE, "b1"));
        assertEquals(map("a", "3"), hbaseUtils.getByRowKey(TABLE, "b2"));

        // The null value sits in the last element, after a valid cell for the same row.
        try {
            hbaseUtils.put(TABLE, Arrays.asList(
                    new PutHelp().setRowkey("b3").setKey("a").setValue("4"),
                    new PutHelp().setRowkey("b3").setKey("b").setValue(null)));
            fail("a null value must abort the batch");
        } catch (NullPointerException expected) {
        }
        // No cell of b3 may be stored, not even column a, which came before the failing element.
        assertNull(hbaseUtils.getByRowKey(TABLE, "b3"));
    }

    @Test
    public void getRowAllOrChosenColumns() throws Exception {
        hbaseUtils.put(TABLE, "g1", "a", "1");
        hbaseUtils.put(TABLE, "g1", "b", "2");
        hbaseUtils.put(TABLE, "g1", "c", "3");
        assertEquals(map("a", "1", "b", "2", "c", "3"), hbaseUtils.getByRowKey(TABLE, "g1"));
        assertEquals(map("a", "1", "c", "3"), hbaseUtils.getByRowKeyAndKeys(TABLE, "g1", new String[]{"a", "c"}));
        assertNull(hbaseUtils.getByRowKey(TABLE, "g_missing"));
    }

    @Test
    public void scanRangeAllOrChosenColumns() throws Exception {
        hbaseUtils.put(TABLE, Arrays.asList(
                new PutHelp().setRowkey("s1").setKey("a").setValue("1"),
                new PutHelp().setRowkey("s2").setKey("b").setValue("2"),
                new PutHelp().setRowkey("s3").setKey("a").setValue("3"),
                new PutHelp().setRowkey("s4").setKey("a").setValue("4")));
        // The end key is exclusive, so s4 is not returned.
        List<Map<String, String>> all = hbaseUtils.scanByStartEndRowKey(TABLE, "s1", "s4");
        assertEquals(Arrays.asList(map("a", "1"), map("b", "2"), map("a", "3")), all);
        List<Map<String, String>> chosen = hbaseUtils.scanByStartEndRowKeyAndKeys(TABLE, "s1", "s4", new String[]{"a"});
        // s2 holds only column b, so it is dropped from the result instead of appearing as an
        // empty map.
        assertEquals(Arrays.asList(map("a", "1"), map("a", "3")), chosen);

        hbaseUtils.put(TABLE, Arrays.asList(
                new PutHelp().setRowkey("行1").setKey("列").setValue("1"),
                new PutHelp().setRowkey("行2").setKey("列").setValue("2"),
                new PutHelp().setRowkey("行3").setKey("列").setValue("3")));
        // Chinese row keys sort by their bytes and share the prefix, so the order follows the
        // final digit and the exclusive end drops 行3.
        assertEquals(Arrays.asList(map("列", "1"), map("列", "2")),
                hbaseUtils.scanByStartEndRowKeyAndKeys(TABLE, "行1", "行3", new String[]{"列"}));
    }
}
