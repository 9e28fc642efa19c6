/*
 * Manages cluster records and the session servers assigned to them through the repositories, with
 * each public call in a transaction declared to roll back on WasupException or
 * NoPermissionException. Reads come in plain and permission-filtered forms. The filtered forms
 * prune the session servers and domains the current user cannot read from the loaded entities.
 * Create, modify, remove and register each save a History row tagged with a fresh UUID, whether
 * the work succeeds or fails. registerSessionServers moves servers between clusters, builds
 * JGroups and Hot Rod address lists, and queues SessionClusteringTask jobs that share that UUID on
 * the thread pool.
 */
package com.cynotor.wasup.api.service.impl;

import com.cynotor.wasup.api.repository.AppServerRepository;
import com.cynotor.wasup.api.repository.ClusterRepository;
import com.cynotor.wasup.api.repository.DomainRepository;
import com.cynotor.wasup.api.repository.HistoryRepository;
import com.cynotor.wasup.api.repository.SessionServerRepository;
import com.cynotor.wasup.api.service.ClusterService;
import com.cynotor.wasup.api.threadpool.executor.WasupThreadPoolExecutor;
import com.cynotor.wasup.api.threadpool.task.SessionClusteringTask;
import com.cynotor.wasup.api.util.WebUtil;
import com.cynotor.wasup.common.domain.Cluster;
import com.cynotor.wasup.common.domain.Domain;
import com.cynotor.wasup.common.domain.History;
import com.cynotor.wasup.common.domain.SessionServer;
import com.cynotor.wasup.common.domain.WebAppServer;
import com.cynotor.wasup.common.exception.NoPermissionException;
import com.cynotor.wasup.common.exception.WasupException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Slf4j
@Service
@Transactional(rollbackFor = { WasupException.class, NoPermissionException.class})
public class ClusterServiceImpl implements ClusterService {

	@Autowired
	private ClusterRepository clusterRepository;

	@Autowired
	private DomainRepository domainRepository;

	@Autowired
	private AppServerRepository appServerRepository;

	@Autowired
	private SessionServerRepository sessionServerRepository;

	@Autowired
	private HistoryRepository historyRepository;

	@Autowired
	private WasupThreadPoolExecutor threadPoolExecutor;

	@Override
	public List<Cluster> getClusterList() throws WasupException {
		return clusterRepository.findAll();
	}

	@Override
	public List<Cluster> getClusterListWithPermission() throws WasupException {
		List<Cluster> clusterList = getClusterList();

		// Filtering removes items through iterators from each loaded cluster's own sessionServers
		// and domain collections, so the returned clusters carry only what the user may read.
		for (Cluster cluster : clusterList) {
			for (Iterator<SessionServer> it = cluster.getSessionServers().iterator(); it.hasNext();) {
				SessionServer ss = it.next();
				boolean hasPermission = false;
				// A session server is kept when any domain of its cluster grants read permission.
				// If that cluster has no domains at all, the server is kept without a check.
				if (ss.getCluster().getDomain().size() > 0) {

					for (Domain domain : ss.getCluster().getDomain()) {
						hasPermission = false;
						if (WebUtil.hasReadPermission(domain.getId())) {
							hasPermission = true;
							break;
						}
					}

					if (!hasPermission) {
						it.remove();
					}
				}
			}

			// This domain pass runs after the session-server pass, so the check above still sees
			// the domains before any are removed here.
			for (Iterator<Domain> it = cluster.getDomain().iterator(); it.hasNext();) {
				Domain domain = it.next();

				if (!WebUtil.hasReadPermission(domain.getId())) {
					it.remove();
				}
			}
		}

		return clusterList;
	}

	@Override
	public Cluster getCluster(long clusterId) throws WasupException {
		// A missing id yields null rather than an exception; callers and the filtered variant must
		// handle null.
		return clusterRepository.findById(clusterId).orElse(null);
	}

	@Override
	public Cluster getClusterWithPermission(long clusterId) throws WasupException {
		Cluster cluster = getCluster(clusterId);

		// Applies the same two-pass pruning as getClusterListWithPermission to a single cluster; a
		// missing cluster is returned as null.
		if (cluster != null) {
			for (Iterator<SessionServer> it = cluster.getSessionServers().iterator(); it.hasNext();) {
				SessionServer ss = it.next();
				boolean hasPermission = false;
				if (ss.getCluster().getDomain().size() > 0) {

					for (Domain domain : ss.getCluster().getDomain()) {
						hasPermission = false;
						if (WebUtil.hasReadPermission(domain.getId())) {
							hasPermission = true;
							break;
						}
					}

					if (!hasPermission) {
						it.remove();
					}
				}
			}

			for (Iterator<Domain> it = cluster.getDomain().iterator(); it.hasNext();) {
				Domain domain = it.next();

				if (!WebUtil.hasReadPermission(domain.getId())) {
					it.remove();
				}
			}
		}

		return cluster;
	}

	@Override
	public String getJgroupsServerList(long clusterId) throws WasupException {
		// Passing 0 as the excluded id leaves every server in the list unless one has id 0.
		return getJgroupsServerList(clusterId, 0);
	}

	@Override
	public History createCluster(Cluster cluster) throws WasupException {
		String uuid = UUID.randomUUID().toString();
		History history = new History();

		try {
			// If this save throws, the catch records Failed with the message, and the finally
			// still saves that History. Only status and message are set on that path, since the
			// other fields are filled after the save.
			cluster = clusterRepository.save(cluster);

			/**
			 * History 저장
			 */
			history.setProcessUUID(uuid);
			history.setCode(262);
			history.setTitle("Create a cluster(" + cluster.getName() + ")");
			history.setClusterId(cluster.getId());
			history.setTaskUser(WebUtil.getId());
			history.setCreateDate(new Date());
			history.setStatusCode("Success");

		} catch (Exception e) {
			history.setStatusCode("Failed");
			history.setMessage(e.getMessage());

		} finally {
			history = historyRepository.save(history);
		}

		return history;
	}

	@Override
	public History modifyCluster(Cluster originCluster, Cluster newCluster) throws WasupException {
		String uuid = UUID.randomUUID().toString();
		History history = new History();

		try {
			// Only name and description are copied from newCluster. No repository save is called
			// for the cluster here, so the update relies on originCluster being a managed entity
			// within this transaction.
			originCluster.setName(newCluster.getName());
			originCluster.setDescription(newCluster.getDescription());
			originCluster.setUpdateUser(WebUtil.getId());
			originCluster.setUpdateDate(new Date());

			/**
			 * History 저장
			 */
			history.setProcessUUID(uuid);
			history.setCode(264);
			history.setTitle("Update a cluster(" + originCluster.getName() + ")");
			history.setClusterId(originCluster.getId());
			history.setTaskUser(WebUtil.getId());
			history.setCreateDate(new Date());
			history.setStatusCode("Success");

		} catch (Exception e) {
			history.setStatusCode("Failed");
			history.setMessage(e.getMessage());

		} finally {
			history = historyRepository.save(history);
		}

		return history;
	}

	@Override
	public History removeCluster(Cluster cluster) throws WasupException {
		String uuid = UUID.randomUUID().toString();
		History history = new History();

		try {
			// Soft delete: the cluster is only flagged with deleteYn "Y" and stamped with the user
			// and time, not removed.
			cluster.setDeleteYn("Y");
			cluster.setUpdateUser(WebUtil.getId());
			cluster.setUpdateDate(new Date());

			/**
			 * History 저장
			 */
			history.setProcessUUID(uuid);
			history.setCode(263);
			history.setTitle("Delete a cluster(" + cluster.getName() + ")");
			history.setClusterId(cluster.getId());
			history.setTaskUser(WebUtil.getId());
			history.setCreateDate(new Date());
			history.setStatusCode("Success");

		} catch (Exception e) {
			history.setStatusCode("Failed");
			history.setMessage(e.getMessage());

		} finally {
			history = historyRepository.save(history);
		}

		return history;
	}

	@Override
	public History registerSessionServers(Cluster cluster, List<SessionServer> sessionServerList) throws WasupException {
		String uuid = UUID.randomUUID().toString();
		History history = new History();
		Long beforeClusterId = null;
		// afterClusterId is the target for every server. beforeClusterId is overwritten on each
		// iteration with that server's current cluster.
		Long afterClusterId = cluster.getId();

		try {
			for (SessionServer sessionServer : sessionServerList) {
				beforeClusterId = sessionServer.getCluster().getId();
				// The server is reloaded by id, so the stored entity, not the caller's copy, is
				// reassigned and flushed.
				sessionServer = sessionServerRepository.findById(sessionServer.getId()).orElse(null);
				sessionServer.setCluster(cluster);
				try {
					// A flush failure is logged and rethrown. The outer catch then records a
					// Failed history.
					sessionServerRepository.saveAndFlush(sessionServer);
				} catch (Exception e) {
					log.warn("Unhandled exception occurred while flush session server info. [Reason] : {}", e.getMessage());
					throw e;
				}

				// Reconfiguration runs only when the server actually changes cluster.
				if (!Objects.equals(beforeClusterId, afterClusterId)) {
					// Both lists are built after the flush, so the previous cluster's list no
					// longer contains the moved server and the target's list does. A cluster with
					// id 1 yields null here.
					String beforeServerList = getJgroupsServerList(beforeClusterId);
					String afterServerList = getJgroupsServerList(afterClusterId);

					// StringUtils.compare is null-safe, treating null as less than any string, so
					// a null list on one side still counts as different.
					if (StringUtils.compare(beforeServerList, afterServerList) != 0) {
						if (StringUtils.isEmpty(afterServerList)) {
							afterServerList = sessionServer.getIpAddress() + "[" + sessionServer.getJgroupsPort() + "]";
						}

						threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), null, sessionServer, afterServerList, uuid));
					}

					String beforeClusterServerList = null;
					String afterClusterServerList = null;

					// 이전 클러스터(id 1 제외)의 WAS 및 세션 서버 재구성
					if (beforeClusterId != 1) {
						Cluster beforeCluster = clusterRepository.findById(beforeClusterId).orElse(null);

						// WAS instances are found through the domains assigned to the previous
						// cluster, collected into an id list for findByDomainIdIn.
						List<Domain> domainList = domainRepository.findByClusterId(beforeCluster.getId());
						List<Long> domainIdList = new ArrayList<>();
						for (Domain domains : domainList) {
							domainIdList.add(domains.getId());
						}

						List<WebAppServer> beforeWebAppServerList = appServerRepository.findByDomainIdIn(domainIdList);

						for (WebAppServer webAppServer : beforeWebAppServerList) {
							beforeClusterServerList = getHotrodServerList(beforeClusterId);
							afterClusterServerList = getHotrodServerList(afterClusterId);

							// A WAS task is queued only when the two clusters' Hot Rod lists
							// differ. WAS of the previous cluster receive the previous cluster's
							// list.
							if (StringUtils.compare(beforeClusterServerList, afterClusterServerList) != 0) {
								threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), webAppServer, null, beforeClusterServerList, uuid));
							}
						}

						List<SessionServer> beforeSessionServerList = sessionServerRepository.findByClusterId(beforeClusterId);

						// Every session server still in the previous cluster is sent the previous
						// JGroups list, which no longer includes the moved server.
						for (SessionServer ss : beforeSessionServerList) {
							threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), null, ss, beforeServerList, uuid));
						}
					}

					// 이후 클러스터(id 1 제외)의 WAS 및 세션 서버 재구성
					if (afterClusterId != 1) {
						Cluster afterCluster = clusterRepository.findById(afterClusterId).orElse(null);

						List<Domain> domainList = domainRepository.findByClusterId(afterCluster.getId());
						List<Long> domainIdList = new ArrayList<>();
						for (Domain domains : domainList) {
							domainIdList.add(domains.getId());
						}

						List<WebAppServer> afterWebAppServerList = appServerRepository.findByDomainIdIn(domainIdList);

						for (WebAppServer webAppServer : afterWebAppServerList) {
							beforeClusterServerList = getHotrodServerList(beforeClusterId);
							afterClusterServerList = getHotrodServerList(afterClusterId);

							// Target-cluster WAS receive the target's Hot Rod list, again only
							// when the two lists differ.
							if (StringUtils.compare(beforeClusterServerList, afterClusterServerList) != 0) {
								threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), webAppServer, null, afterClusterServerList, uuid));
							}
						}

						List<SessionServer> afterSessionServerList = sessionServerRepository.findByClusterId(afterClusterId);

						// This covers every server now in the target cluster, the moved one
						// included, and sends each the target's JGroups list.
						for (SessionServer ss : afterSessionServerList) {
							threadPoolExecutor.execute(new SessionClusteringTask(WebUtil.getId(), null, ss, afterServerList, uuid));
						}
					}
				}
			}

			/**
			 * History 저장
			 */
			history.setProcessUUID(uuid);
			history.setCode(261);
			history.setTitle("Session server(s) register to cluster(" + cluster.getName() + ")");
			history.setClusterId(afterClusterId);
			history.setTaskUser(WebUtil.getId());
			history.setStatusCode("Running");
			history.setCreateDate(new Date());
			history.setStatusCode("Success");

		} catch (Exception e) {
			log.error("Unhandled excpetion occurred while session server(s) register.", e);
			history.setStatusCode("Failed");
			history.setMessage(e.getMessage());

		} finally {
			// The end date is stamped on both the success and failure paths. The save happens only
			// while the history has no id yet.
			history.setEndDate(new Date());

			if (history.getId() == null) {
				history = historyRepository.save(history);
			}
		}

		return history;
	}

	@Override
	public String getJgroupsServerList(long clusterId, long excludeSessionServerId) throws WasupException {
		Cluster cluster = getCluster(clusterId);

		// Returns null for a missing cluster or id 1. Returns an empty string when no server
		// qualifies.
		if (cluster != null && cluster.getId() != 1) {
			List<SessionServer> sessionServerList = sessionServerRepository.findByClusterId(clusterId);

			StringBuilder sb = new StringBuilder();
			for (SessionServer sessionServer : sessionServerList) {
				// Servers whose own cluster reference points elsewhere are skipped.
				if (sessionServer.getId().longValue() != excludeSessionServerId && sessionServer.getCluster().getId().equals(clusterId)) {
					if (!StringUtils.isEmpty(sb.toString())) {
						sb.append(",");
					}
					sb.append(sessionServer.getHost().getIpAddress()).append("[").append(sessionServer.getJgroupsPort()).append("]");
				}
			}
			return sb.toString();
		}

		return null;
	}

	@Override
	public String getHotrodServerList(long clusterId) throws WasupException {
		Cluster cluster = getCluster(clusterId);

		// Like the JGroups list, this returns null for a missing cluster or id 1, but it has no
		// exclusion id.
		if (cluster != null && cluster.getId() != 1) {
			List<SessionServer> sessionServerList = sessionServerRepository.findByClusterId(clusterId);

			StringBuilder sb = new StringBuilder();
			for (SessionServer sessionServer : sessionServerList) {
				if (sessionServer.getCluster().getId().equals(clusterId)) {
					sb	.append(sessionServer.getHost().getIpAddress())
						.append(":")
						.append(sessionServer.getHotrodPort())
						.append(";");
				}
			}
			return sb.toString();
		}

		return null;
	}
}
