/*
 * Starts the sample application with spring.cloud.loadbalancer.local.enabled=false and checks that
 * the local balancer client, the client IP filter and the Feign interceptor are all absent from
 * the context.
 */
package com.lc.ibps.cloud.local.loadbalancer.example;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

import com.lc.ibps.cloud.local.loadbalancer.LoadBalancerClientIpFeignRequestInterceptor;
import com.lc.ibps.cloud.local.loadbalancer.LoadBalancerClientIpFilter;
import com.lc.ibps.cloud.local.loadbalancer.LocalBlockingLoadBalancerClient;

@SpringBootTest(properties = "spring.cloud.loadbalancer.local.enabled=false")
class ExampleApplicationDisabledTest {

	@Autowired
	private ApplicationContext context;

	@Test
	void noBeansOfThisProjectWhenDisabled() {
		// getBeanNamesForType also matches subtypes, so an empty result rules out any bean
		// assignable to these types.
		assertThat(context.getBeanNamesForType(LocalBlockingLoadBalancerClient.class)).isEmpty();
		assertThat(context.getBeanNamesForType(LoadBalancerClientIpFilter.class)).isEmpty();
		assertThat(context.getBeanNamesForType(LoadBalancerClientIpFeignRequestInterceptor.class)).isEmpty();
	}
}
