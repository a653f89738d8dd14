package com.gg.data.common.hbase;

import org.apache.hadoop.hbase.HBaseTestingUtility;

/**
 * @Description: 本地hbase(测试替身)
 * <p>
 * The host's stand-in for the tests and the example: starts the real HBase mini cluster of
 * hbase-testing-util in this process, with its ZooKeeper on localhost:2181, where HbaseUtils's
 * default configuration looks, so no hbase-site.xml is needed.
 */
public class LocalHbase {

    private static HBaseTestingUtility utility;

    /**
     * 启动本地hbase, 每个进程只启动一次
     *
     * @return
     * @throws Exception
     */
    public static synchronized HBaseTestingUtility start() throws Exception {
        if (null == utility) {
            HBaseTestingUtility testingUtility = new HBaseTestingUtility();
            testingUtility.getConfiguration().setInt("test.hbase.zookeeper.property.clientPort", 2181);
            testingUtility.startMiniCluster();
            utility = testingUtility;
        }
        return utility;
    }

    /**
     * 启动本地hbase并一直运行, 直到进程被停止(Ctrl-C)
     *
     * @param args
     * @throws Exception
     */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("本地hbase已启动: zookeeper localhost:2181, Ctrl-C停止");
        Thread.currentThread().join();
    }
}
