/*
 * A blocking load-balancer client that asks LoadBalancerRequestUtil to turn each service's
 * configured balancer into the local strategy before choosing. It then waits for the reactive
 * choice and returns the chosen instance, or null.
 */
package com.lc.ibps.cloud.local.loadbalancer;

import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.Request;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.client.loadbalancer.reactive.ReactiveLoadBalancer;
import org.springframework.cloud.loadbalancer.blocking.client.BlockingLoadBalancerClient;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;

import reactor.core.publisher.Mono;

/**
 * blocking 调用
 *
 *
 */
public class LocalBlockingLoadBalancerClient extends BlockingLoadBalancerClient {

	/**
	 * The factory is kept here because choose needs both per-service balancers and the parent
	 * context's Environment from it.
	 */
	private final LoadBalancerClientFactory loadBalancerClientFactory;

	public LocalBlockingLoadBalancerClient(LoadBalancerClientFactory loadBalancerClientFactory) {
		super(loadBalancerClientFactory);
		this.loadBalancerClientFactory = loadBalancerClientFactory;
	}

	/**
	 * 选择服务
	 */
	@Override
	public <T> ServiceInstance choose(String serviceId, Request<T> request) {
		// The factory looks up the balancer for this serviceId; when there is none, no instance
		// can be picked and null is returned.
		ReactiveLoadBalancer<ServiceInstance> loadBalancer = loadBalancerClientFactory.getInstance(serviceId);
		if (loadBalancer == null) {
			return null;
		}
		// 本地服务改为自定义策略
		loadBalancer = LoadBalancerRequestUtil.createLocalLoadBalancer(loadBalancerClientFactory.getParent().getEnvironment(), serviceId, loadBalancer);

		// block() waits on the calling thread for the reactive choice, so this method must not run
		// on a non-blocking event-loop thread.
		Response<ServiceInstance> loadBalancerResponse = Mono.from(loadBalancer.choose(request)).block();
		if (loadBalancerResponse == null) {
			return null;
		}
		// An EmptyResponse gives a null server here, so callers can get null even when the
		// response itself is not null.
		return loadBalancerResponse.getServer();
	}
}
