package com.cynotor.wasup.api.service;

import com.cynotor.wasup.common.domain.Cluster;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.List;

/**
 * <pre>
 * Cluster service
 * </pre>
 *
 */
public interface ClusterService {

    List<Cluster> getClusterList() throws WasupException;

    List<Cluster> getClusterListWithPermission() throws WasupException;

    Cluster getCluster(long clusterId) throws WasupException;

    Cluster getClusterWithPermission(long clusterId) throws WasupException;

    String getJgroupsServerList(long clusterId) throws WasupException;

    History createCluster(Cluster cluster) throws WasupException;

    History modifyCluster(Cluster originCluster, Cluster newCluster) throws WasupException;

    History removeCluster(Cluster cluster) throws WasupException;

    History registerSessionServers(Cluster cluster, List<SessionServer> sessionServerList) throws WasupException;

    String getJgroupsServerList(long clusterId, long excludeSessionServerId) throws WasupException;

    String getHotrodServerList(long clusterId) throws WasupException;
}
