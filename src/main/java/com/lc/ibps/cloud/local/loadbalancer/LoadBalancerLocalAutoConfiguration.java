/*
 * Turns on the local load-balancing strategy when the ConditionalOnLoadBalancerLocal conditions
 * hold. It makes LocalLoadBalancerClientConfiguration the default configuration of every
 * load-balancer client. When Feign is on the classpath, it also registers a servlet filter and a
 * Feign interceptor so the client IP can travel to downstream services.
 */
package com.lc.ibps.cloud.local.loadbalancer;

import feign.RequestInterceptor;

import javax.servlet.Filter;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.cloud.loadbalancer.annotation.LoadBalancerClients;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * 启用 LoadBalancer 本地策略自动配置
 *
 */
@Configuration(proxyBeanMethods = false)
@EnableConfigurationProperties
@ConditionalOnLoadBalancerLocal
@LoadBalancerClients(defaultConfiguration = LocalLoadBalancerClientConfiguration.class)
public class LoadBalancerLocalAutoConfiguration {

	/**
	 * FeignLoadBalancer相关配置
	 */
	@Configuration(proxyBeanMethods = false)
	@ConditionalOnClass(RequestInterceptor.class)
	public static class FeignLoadBalancerConfiguration {

		@Bean
		public FilterRegistrationBean<Filter> loadBalancerClientIpFilterRegistration() {
			FilterRegistrationBean<Filter> filterRegistrationBean = new FilterRegistrationBean<>();
			// With proxyBeanMethods false, this direct call builds a new filter object, so the
			// registered filter is not the same instance as the loadBalancerClientIpFilter bean.
			filterRegistrationBean.setFilter(this.loadBalancerClientIpFilter());
			filterRegistrationBean.addUrlPatterns("/*");
			filterRegistrationBean.setName("loadBalancerClientIpFilter");
			filterRegistrationBean.setOrder(0);
			return filterRegistrationBean;
		}

		@Bean
		public Filter loadBalancerClientIpFilter() {
			return new LoadBalancerClientIpFilter();
		}

		/**
		 * Feign picks up RequestInterceptor beans and applies them to its clients, which is how
		 * the X-Forwarded-For header gets added to calls.
		 */
		@Bean
		public RequestInterceptor loadBalancerClientIpFeignRequestInterceptor() {
			return new LoadBalancerClientIpFeignRequestInterceptor();
		}
	}

}
