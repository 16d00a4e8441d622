/*
 * Tests the strategy that createLocalLoadBalancer builds over a RoundRobinLoadBalancer fed with
 * fixed instances. The choose helper asks five times and requires one answer every time, so a
 * plain round-robin result over several hosts fails. The cases set the expected order of
 * preference: a matching client IP (thread slot before request slot), then a localhost instance,
 * then the weighting list. Further cases cover an empty instance list and a balancer with no
 * instance supplier.
 */
package com.lc.ibps.cloud.local.loadbalancer;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.cloud.client.DefaultServiceInstance;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.DefaultRequest;
import org.springframework.cloud.client.loadbalancer.EmptyResponse;
import org.springframework.cloud.client.loadbalancer.Response;
import org.springframework.cloud.client.loadbalancer.reactive.ReactiveLoadBalancer;
import org.springframework.cloud.loadbalancer.core.RoundRobinLoadBalancer;
import org.springframework.cloud.loadbalancer.support.ServiceInstanceListSuppliers;
import org.springframework.mock.env.MockEnvironment;

import reactor.core.publisher.Mono;

class LocalLoadBalancerTest {

	@AfterEach
	void clear() {
		LoadBalancerRequestUtil.LOCAL_CLIENT_IP.remove();
		LoadBalancerRequestUtil.SLOCAL_CLIENT_IP.remove();
	}

	/**
	 * 如 LocalBlockingLoadBalancerClient 一样创建本地策略，选择五次，须每次相同
	 */
	private static String choose(String weighting, String... hosts) {
		// Each host serves as instance id and host name, with port 8080, not secure, under service
		// demo.
		ServiceInstance[] instances = Arrays.stream(hosts).map(host -> new DefaultServiceInstance(host, "demo", host, 8080, false)).toArray(ServiceInstance[]::new);
		MockEnvironment environment = new MockEnvironment();
		// When weighting is null the property stays unset, so the strategy receives null.
		if (weighting != null) {
			environment.setProperty("spring.cloud.loadbalancer.local.weighting", weighting);
		}
		ReactiveLoadBalancer<ServiceInstance> loadBalancer = LoadBalancerRequestUtil.createLocalLoadBalancer(environment, "demo",
				new RoundRobinLoadBalancer(ServiceInstanceListSuppliers.toProvider("demo", instances), "demo"));
		Set<String> chosen = new HashSet<>();
		for (int i = 0; i < 5; i++) {
			Response<ServiceInstance> response = Mono.from(loadBalancer.choose(new DefaultRequest<>())).block();
			// An EmptyResponse is recorded as "empty" rather than calling getServer, because it
			// holds no instance.
			chosen.add(response instanceof EmptyResponse ? "empty" : response.getServer().getHost());
		}
		assertThat(chosen).hasSize(1);
		return chosen.iterator().next();
	}

	@Test
	void choosesClientIpThenLocalhostThenWeighting() {
		LoadBalancerRequestUtil.SLOCAL_CLIENT_IP.set("192.0.2.3");
		assertThat(choose(null, "192.0.2.2", "192.0.2.3", "192.0.2.4")).isEqualTo("192.0.2.3");
		LoadBalancerRequestUtil.SLOCAL_CLIENT_IP.set("192.0.2.9");
		assertThat(choose(null, "192.0.2.2", "localhost", "192.0.2.4")).isEqualTo("localhost");
		assertThat(choose("192.0.2.8,192.0.2.4", "192.0.2.2", "192.0.2.3", "192.0.2.4")).isEqualTo("192.0.2.4");
	}

	@Test
	void threadClientIpWinsOverRequestClientIp() {
		LoadBalancerRequestUtil.LOCAL_CLIENT_IP.set("192.0.2.2");
		LoadBalancerRequestUtil.SLOCAL_CLIENT_IP.set("192.0.2.3");
		assertThat(choose(null, "192.0.2.2", "192.0.2.3", "192.0.2.4")).isEqualTo("192.0.2.2");
	}

	@Test
	void noInstancesGiveEmptyResponse() {
		// With no hosts every choice should be an EmptyResponse.
		assertThat(choose(null)).isEqualTo("empty");
	}

	@Test
	void balancerWithoutInstanceSupplierIsHandedBack() {
		// A lambda has no serviceInstanceListSupplierProvider field, so the very same object must
		// come back.
		ReactiveLoadBalancer<ServiceInstance> other = request -> Mono.empty();
		assertThat(LoadBalancerRequestUtil.createLocalLoadBalancer(new MockEnvironment(), "demo", other)).isSameAs(other);
	}
}
