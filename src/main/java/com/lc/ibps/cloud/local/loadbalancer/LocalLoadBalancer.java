/*
 * A reactive load balancer that prefers a service instance on the caller's own machine. It reads
 * the client IP and URL that LoadBalancerRequestUtil holds for the current thread. It then scans
 * the instance list for a host matching the client IP, localhost, or this JVM's local address. If
 * none match, it takes the first host listed in the comma-separated weighting string, and
 * otherwise a random instance.
 */
package com.lc.ibps.cloud.local.loadbalancer;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ThreadLocalRandom;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultResponse;
import org.springframework.cloud.client.loadbalancer.EmptyResponse;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.loadbalancer.core.NoopServiceInstanceListSupplier;
import org.springframework.cloud.loadbalancer.core.ReactorServiceInstanceLoadBalancer;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;

import reactor.core.publisher.Mono;

/**
 * 自定义负载均衡策略实现
 */
public class LocalLoadBalancer implements ReactorServiceInstanceLoadBalancer {

	private static final Logger LOG = LoggerFactory.getLogger(LocalLoadBalancer.class);

	/**
	 * 服务ID
	 */
	private final String serviceId;
	/**
	 * 预留负载服务列表
	 */
	private final String weighting;
	/**
	 * 可用的服务器列表
	 */
	private final ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider;

	public LocalLoadBalancer(ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider, String serviceId, String weighting) {
		this.serviceId = serviceId;
		this.weighting = weighting;
		this.serviceInstanceListSupplierProvider = serviceInstanceListSupplierProvider;
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public Mono<Response<ServiceInstance>> choose(Request request) {
		// When no supplier bean exists, the Noop supplier emits nothing, so the returned Mono
		// completes empty and getInstanceResponse is never called.
		ServiceInstanceListSupplier supplier = this.serviceInstanceListSupplierProvider.getIfAvailable(NoopServiceInstanceListSupplier::new);
		// next() takes only the first instance list the supplier emits; each choose call re-reads
		// the supplier.
		return supplier.get(request).next().map(serviceInstances -> getInstanceResponse(request, serviceInstances));
	}

	private Response<ServiceInstance> getInstanceResponse(Request request, List<ServiceInstance> serviceInstances) {
		// An empty list yields EmptyResponse, whose server is null, rather than a null response.
		if (serviceInstances.isEmpty()) {
			LOG.warn("No servers available for service: " + this.serviceId);
			return new EmptyResponse();
		}
		String clientIp = null;
		String url = null;
		// LOCAL_CLIENT_IP takes priority; SLOCAL_CLIENT_IP and SLOCAL_URL are used only when
		// LOCAL_CLIENT_IP is null, and the URL always comes from the same pair as the IP.
		if (Objects.nonNull(LoadBalancerRequestUtil.LOCAL_CLIENT_IP.get())) {
			clientIp = LoadBalancerRequestUtil.LOCAL_CLIENT_IP.get();
			url = LoadBalancerRequestUtil.LOCAL_URL.get();
		} else {
			clientIp = LoadBalancerRequestUtil.SLOCAL_CLIENT_IP.get();
			url = LoadBalancerRequestUtil.SLOCAL_URL.get();
		}
		int serverCount = serviceInstances.size();
		if (serverCount == 0) {
			if (LOG.isDebugEnabled()) {
				LOG.debug("Request -> '{}' of '{}', Loadbalance servers is null by '{}'", url, this.serviceId, clientIp);
			}
			return null;
		}
		String[] weightingArray = new String[0];
		if (StringUtils.isNotBlank(weighting)) {
			//有预留服务负载配置
			weightingArray = weighting.split(",");
		}

		try {
			ServiceInstance rtnServer = null;
			ServiceInstance weightingServer = null;
			/**
			 * now find server which is localhost
			 */
			for(ServiceInstance server : serviceInstances) {
				String host = server.getHost();
				// When the client IP is null this comparison is false, and matching relies on the
				// localhost and local-address checks.
				if (host.equalsIgnoreCase(clientIp)) {
					// choose the same ip server as default
					rtnServer = server;
					if (LOG.isDebugEnabled()) {
						LOG.debug("Request -> '{}' of '{}', Loadbalance server is local for '{}' of '{}' by '{}', host -> '{}'", url, this.serviceId, this.serviceId, server.getPort(), clientIp, host);
					}
					break;
				} else if ("localhost".equalsIgnoreCase(host) || "127.0.0.1".equals(host)) {
					rtnServer = server;
					if (LOG.isDebugEnabled()) {
						LOG.debug("Request -> '{}' of '{}', Loadbalance server is localhost for '{}' of '{}' by '{}', host -> '{}'", url, this.serviceId, this.serviceId, server.getPort(), clientIp, host);
					}
					break;
				} else {
					try {
						// find by local inetAddress
						String ip = InetAddress.getLocalHost().getHostAddress();
						if (host.equalsIgnoreCase(ip)) {
							rtnServer = server;
							if (LOG.isDebugEnabled()) {
								LOG.debug("Request -> '{}' of '{}', Loadbalance server is InetAddress for '{}' of '{}' by '{}', host -> '{}'", url, this.serviceId, this.serviceId, server.getPort(), clientIp, host);
							}
							break;
						}
					} catch (UnknownHostException e) {
						LOG.error("InetAddress error:", e);
					}
					// Only the first instance matching any reserved host is kept; later matches
					// are skipped.
					if (Objects.isNull(weightingServer)) {
						for (String weightingIp : weightingArray) {
							if (host.equalsIgnoreCase(weightingIp)) {
								weightingServer = server;
								if (LOG.isDebugEnabled()) {
									LOG.debug("Request -> '{}' of '{}', Loadbalance server is weighting for '{}' of '{}' by '{}', host -> '{}'", url, this.serviceId, this.serviceId, weightingServer.getPort(), clientIp, host);
								}
								break;
							}
						}
					}
				}
			}
			// Priority is local match, then reserved host, then a random instance; the local case
			// falls through to the final response.
			if (null != rtnServer) {
				//本机服务
			} else if (null != weightingServer) {
				//预留服务
				rtnServer = weightingServer;
				return new DefaultResponse(rtnServer);
			} else {
				//随机服务
				rtnServer = getRandomServiceInstance(serviceInstances);
				if (null != rtnServer) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Request -> '{}' of '{}', Loadbalance server is default for '{}' of '{}' by '{}'", url, this.serviceId, this.serviceId, rtnServer.getPort(), clientIp);
					}
				} else {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Request -> '{}' of '{}', Loadbalance server is null by '{}'", url, this.serviceId, clientIp);
					}
				}
				return new DefaultResponse(rtnServer);
			}
			return new DefaultResponse(rtnServer);
		} catch (Exception e) {
			LOG.warn("LocalSpringCloudLoadBalancer error", e);
			return null;
		}

	}

	/**
	 * Picks an index uniformly from 0 to size minus 1 with ThreadLocalRandom, ignoring any
	 * instance weight; for 3 instances, nextInt(3) gives 0, 1 or 2.
	 */
	private ServiceInstance getRandomServiceInstance(List<ServiceInstance> instances) {
		if (instances.isEmpty()) {
			if (LOG.isWarnEnabled()) {
				LOG.warn("No servers available for service: " + this.serviceId);
			}
			return null;
		}
		// Ignore the weight, only randomly select according to the
		// instance list
		int index = ThreadLocalRandom.current().nextInt(instances.size());

		return instances.get(index);
	}

	public String getServiceId() {
		return serviceId;
	}

	public String getWeighting() {
		return weighting;
	}

	public ObjectProvider<ServiceInstanceListSupplier> getServiceInstanceListSupplierProvider() {
		return serviceInstanceListSupplierProvider;
	}

}
