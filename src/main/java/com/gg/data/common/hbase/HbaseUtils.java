/*
 * Stores and reads string cells in HBase through one shared instance, always in the single column
 * family "f". The put, get and scan methods open a table with getTable, which goes through one
 * lazily created connection shared by all callers, and close the table when done while the
 * connection stays open. Reads turn each returned cell into a qualifier-to-value map entry.
 * createTable checks that the table is absent, then builds a one-family table that keeps one
 * version, optionally pre-split by keys that getSplitKeys sorts and de-duplicates.
 */
package com.gg.data.common.hbase;

import com.gg.data.common.hbase.entity.PutHelp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HColumnDescriptor;
import org.apache.hadoop.hbase.HTableDescriptor;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Admin;
import org.apache.hadoop.hbase.client.Connection;
import org.apache.hadoop.hbase.client.ConnectionFactory;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: hbase操作工具
 */
public class HbaseUtils {

    private final static Logger logger = LoggerFactory.getLogger(HbaseUtils.class);


    /**
     * Every put, get and scan here targets only this family, and createTable creates only this one
     * family.
     */
    private final static String FAMILY_DEFAULT = "f";

    private final static HbaseUtils HBASE_UTILS = new HbaseUtils();

    /**
     * Volatile so the unlocked first check in getConnection sees a connection fully published by
     * another thread.
     */
    private static volatile Connection connection;


    private HbaseUtils() {
    }

    public static HbaseUtils getInstance() {
        return HBASE_UTILS;
    }


    /**
     * Double-checked locking: an open connection is returned without locking; otherwise the check
     * repeats under the class lock so concurrent callers create one connection. A closed
     * connection is replaced, and an IOException is rethrown unchecked.
     */
    private Connection getConnection() {
        if (null != connection && !connection.isClosed()) {
            return connection;
        }
        synchronized (HbaseUtils.class) {
            // Another thread may have created the connection while this one waited for the lock.
            if (null == connection || connection.isClosed()) {
                try {
                    connection = ConnectionFactory.createConnection(HBaseConfiguration.create());
                    logger.info("创建hbase connection成功");
                } catch (IOException e) {
                    throw new RuntimeException("创建hbase connection失败", e);
                }
            }
            return connection;
        }
    }

    /**
     * 存储单个值
     *
     * @param tableName
     * @param rowKey
     * @param key
     * @param value
     * @throws Exception
     */
    public void put(String tableName, String rowKey, String key, String value) throws Exception {
        // Try-with-resources closes only the table after each call; the shared connection is left
        // open for later calls.
        try (HTable table = getTable(tableName)) {
            Put put = new Put(Bytes.toBytes(rowKey));
            // The value is encoded with the platform default charset, matching the new String
            // decoding in the get and scan methods, while row key and qualifier go through Bytes
            // (UTF-8).
            put.addColumn(FAMILY_DEFAULT.getBytes(), Bytes.toBytes(key), value.getBytes());
            table.put(put);
        }
    }

    /**
     * 存储多个值
     *
     * @param tableName
     * @param putList
     * @throws Exception
     */
    public void put(String tableName, List<PutHelp> putList) throws Exception {
        try (HTable table = getTable(tableName)) {
            // 5 * 1024 * 1024 = 5,242,880 bytes of client write buffer for this batch.
            table.setWriteBufferSize(5 * 1024 * 1024L);
            // Each PutHelp becomes its own Put, so two helpers with the same row key give two Puts
            // for that row.
            List<Put> puts = putList.stream().map(putHelp -> {
                Put put = new Put(Bytes.toBytes(putHelp.getRowkey()));
                put.addColumn(FAMILY_DEFAULT.getBytes(), Bytes.toBytes(putHelp.getKey()), putHelp.getValue().getBytes());
                return put;
            }).collect(Collectors.toList());
            table.put(puts);
        }
    }

    /**
     * 根据rowKey和key查询value
     *
     * @param tableName
     * @param rowKey
     * @param key
     * @return
     * @throws Exception
     */
    public String getByRowKeyAndKey(String tableName, String rowKey, String key) throws Exception {
        try (HTable table = getTable(tableName)) {
            Get get = new Get(Bytes.toBytes(rowKey));
            get.addColumn(FAMILY_DEFAULT.getBytes(), Bytes.toBytes(key));
            Result result = table.get(get);
            // listCells can be null for an empty result; CollectionUtils.isEmpty covers both null
            // and an empty list.
            List<Cell> cells = result.listCells();
            if (CollectionUtils.isEmpty(cells)) {
                return null;
            }
            // Only one column was requested and a Get returns one version by default, so the first
            // cell is the only one.
            byte[] valueBytes = CellUtil.cloneValue(cells.get(0));
            return new String(valueBytes);
        }
    }

    /**
     * 根据rowKey查询,获取column和value
     *
     * @param tableName
     * @param rowKey
     * @return
     * @throws Exception
     */
    public Map<String, String> getByRowKey(String tableName, String rowKey) throws Exception {
        // Null keys make getByRowKeyAndKeys fetch the whole family.
        return getByRowKeyAndKeys(tableName, rowKey, null);
    }

    /**
     * 根据rowKey和keys查询,获取column和value
     *
     * @param tableName
     * @param rowKey
     * @param keys
     * @return
     * @throws Exception
     */
    public Map<String, String> getByRowKeyAndKeys(String tableName, String rowKey, String[] keys) throws Exception {
        try (HTable table = getTable(tableName)) {
            Get get = new Get(Bytes.toBytes(rowKey));
            // Null or empty keys fetch every column of the family; otherwise only the named
            // qualifiers.
            if (null == keys || keys.length == 0) {
                get.addFamily(FAMILY_DEFAULT.getBytes());
            } else {
                Arrays.asList(keys).forEach((key) -> {
                    get.addColumn(FAMILY_DEFAULT.getBytes(), Bytes.toBytes(key));
                });
            }
            Result result = table.get(get);
            List<Cell> cells = result.listCells();
            // A missing row, or one with none of the requested columns, yields null rather than an
            // empty map.
            if (CollectionUtils.isEmpty(cells)) {
                return null;
            }
            final Map<String, String> map = new HashMap<>();
            cells.forEach(cell -> {
                // Keys are qualifiers; with one version per column returned, no entry overwrites
                // another.
                map.put(Bytes.toString(CellUtil.cloneQualifier(cell)), new String(CellUtil.cloneValue(cell)));
            });
            return map;
        }
    }

    /**
     * 根据开始结束rowKey和key查询.获取column和value
     *
     * @param tableName
     * @param startRowKey
     * @param endRowKey
     * @param keys
     * @return
     * @throws Exception
     */
    public List<Map<String, String>> scanByStartEndRowKeyAndKeys(String tableName, String startRowKey, String endRowKey, String[] keys) throws Exception {
        // Only checked when assertions are enabled. Otherwise a null bound fails at
        // Bytes.toBytes below.
        assert null != startRowKey && null != endRowKey;
        final List<Map<String, String>> list = new ArrayList<>();
        try (HTable table = getTable(tableName)) {
            Scan scan = new Scan();
            // Start is inclusive and stop exclusive, compared as bytes, not numbers: with start
            // "100" and end "200", row "2" is returned because "2" sorts before "200", and row
            // "200" is not.
            scan.setStartRow(Bytes.toBytes(startRowKey));
            scan.setStopRow(Bytes.toBytes(endRowKey));
            // Blocks read by this scan are not added to the region server block cache.
            scan.setCacheBlocks(false);
            if (null == keys || 0 == keys.length) {
                scan.addFamily(FAMILY_DEFAULT.getBytes());
            } else {
                Arrays.asList(keys).forEach(key -> {
                    scan.addColumn(FAMILY_DEFAULT.getBytes(), Bytes.toBytes(key));
                });
            }
            try (ResultScanner resultScanner = table.getScanner(scan)) {
                resultScanner.forEach(result -> {
                    List<Cell> cells = result.listCells();
                    // Rows without cells are skipped, so the list holds one map per non-empty row
                    // in row key order; an empty range gives an empty list, not null.
                    if (!CollectionUtils.isEmpty(cells)) {
                        final Map<String, String> map = new HashMap<>();
                        cells.forEach(cell -> {
                            map.put(Bytes.toString(CellUtil.cloneQualifier(cell)), new String(CellUtil.cloneValue(cell)));
                        });
                        list.add(map);
                    }
                });
            }
            return list;
        }
    }

    /**
     * 根据开始结束rowKey查询.
     *
     * @param tableName
     * @param startRowKey
     * @param endRowKey
     * @return
     * @throws Exception
     */
    public List<Map<String, String>> scanByStartEndRowKey(String tableName, String startRowKey, String endRowKey) throws Exception {
        // Null keys make the scan return all columns of the family.
        return scanByStartEndRowKeyAndKeys(tableName, startRowKey, endRowKey, null);
    }

    private HTable getTable(String tableName) throws Exception {
        // The cast lets callers use HTable-specific calls such as setWriteBufferSize.
        return (HTable) getConnection().getTable(TableName.valueOf(tableName));
    }

    /**
     * 创建表
     *
     * @param tableName 表名
     * @throws Exception
     */
    public void createTable(String tableName) throws Exception {
        createTable(tableName, null);
    }

    /**
     * 创建表
     *
     * @param tableName 表名
     * @param splitKeys 分区键 {"1000","2000","3000"}
     * @throws Exception
     */
    public void createTable(String tableName, String[] splitKeys) throws Exception {
        // An existing table raises an unchecked exception rather than being reused.
        if (tableExists(tableName)) {
            throw new RuntimeException("当前hbase表已经存在");
        }
        HTableDescriptor hTableDescriptor = new HTableDescriptor(TableName.valueOf(tableName));
        // With one version kept, a later put to the same row and key replaces the earlier value.
        hTableDescriptor.addFamily(new HColumnDescriptor(FAMILY_DEFAULT).setMaxVersions(1));
        try (Admin admin = getConnection().getAdmin()) {
            // Null split keys give one initial region; keys {"1000","2000","3000"} give four
            // regions.
            if (null != splitKeys) {
                admin.createTable(hTableDescriptor, getSplitKeys(splitKeys));
            } else {
                admin.createTable(hTableDescriptor);
            }
        }
    }

    /**
     * 判断表是否存在
     *
     * @param tableName
     * @return
     * @throws Exception
     */
    public boolean tableExists(String tableName) throws Exception {
        try (Admin admin = getConnection().getAdmin()) {
            return admin.tableExists(TableName.valueOf(tableName));
        }
    }


    /**
     * 获取分区键
     *
     * @param keys
     * @return
     */
    private byte[][] getSplitKeys(String[] keys) {
        // The byte comparator sorts by byte order and removes duplicates, which a set of raw byte
        // arrays would not do since arrays compare by identity; {"3000","1000","3000"} becomes
        // ["1000","3000"].
        TreeSet<byte[]> rows = new TreeSet<>(Bytes.BYTES_COMPARATOR);
        for (String key : keys) {
            rows.add(Bytes.toBytes(key));
        }
        // sized after de-duplication so no null split keys remain
        byte[][] splitKeys = new byte[rows.size()][];
        Iterator<byte[]> rowKeyIter = rows.iterator();
        int i = 0;
        // Copies the keys in ascending order, emptying the set as it goes.
        while (rowKeyIter.hasNext()) {
            splitKeys[i] = rowKeyIter.next();
            rowKeyIter.remove();
            i++;
        }
        return splitKeys;
    }
}
