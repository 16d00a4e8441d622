/*
 * Loaded as the default configuration for each load-balancer client. When the local switch and
 * discovery are both enabled and RestTemplate is on the classpath, it provides
 * LocalBlockingLoadBalancerClient as the LoadBalancerClient bean.
 */
package com.lc.ibps.cloud.local.loadbalancer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.cloud.client.ConditionalOnDiscoveryEnabled;
import org.springframework.cloud.client.loadbalancer.LoadBalancerClient;
import org.springframework.cloud.loadbalancer.support.LoadBalancerClientFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

@Configuration(proxyBeanMethods = false)
@ConditionalOnLoadBalancerLocal
@ConditionalOnDiscoveryEnabled
public class LocalLoadBalancerClientConfiguration {

    @Configuration(proxyBeanMethods = false)
    @ConditionalOnClass({RestTemplate.class})
    public class LocalBlockingLoadBalancerClientAutoConfiguration {

        // The client is built on the injected LoadBalancerClientFactory, from which it gets
        // per-service balancers and the Environment.
        @Bean
        public LoadBalancerClient loadBalancerClient(LoadBalancerClientFactory loadBalancerClientFactory) {
            return new LocalBlockingLoadBalancerClient(loadBalancerClientFactory);
        }
    }
}
