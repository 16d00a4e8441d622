/*
 * Keeps two pairs of thread-bound client IP and URL slots: one pair filled by the servlet filter
 * and one pair set by callers. It also wraps an existing reactive balancer into a local-preferring
 * LocalLoadBalancer by reusing that balancer's instance supplier. The supplier is read by
 * reflection from a field named serviceInstanceListSupplierProvider. A balancer whose class has no
 * such field is returned unchanged.
 */
package com.lc.ibps.cloud.local.loadbalancer;

import java.lang.reflect.Field;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.cloud.client.ServiceInstance;
import org.springframework.cloud.client.loadbalancer.reactive.ReactiveLoadBalancer;
import org.springframework.cloud.loadbalancer.core.ServiceInstanceListSupplier;
import org.springframework.core.env.Environment;
import org.springframework.util.ReflectionUtils;

/**
 * 负载均衡请求工具：线程绑定的客户端IP、请求地址，及本地策略的创建
 */
public class LoadBalancerRequestUtil {

	/**
	 * 非容器线程（如：网关、定时任务）调用前设置的客户端IP
	 */
	public static final ThreadLocal<String> LOCAL_CLIENT_IP = new ThreadLocal<>();
	/**
	 * 非容器线程（如：网关、定时任务）调用前设置的请求地址
	 */
	public static final ThreadLocal<String> LOCAL_URL = new ThreadLocal<>();
	/**
	 * 当前容器请求的客户端IP，由 LoadBalancerClientIpFilter 设置
	 */
	public static final ThreadLocal<String> SLOCAL_CLIENT_IP = new ThreadLocal<>();
	/**
	 * 当前容器请求的请求地址，由 LoadBalancerClientIpFilter 设置
	 */
	public static final ThreadLocal<String> SLOCAL_URL = new ThreadLocal<>();

	/**
	 * The property is passed through as-is; Environment.getProperty gives null when it is unset.
	 */
	private static final String WEIGHTING_PROPERTY = "spring.cloud.loadbalancer.local.weighting";
	private static final String SUPPLIER_PROVIDER_FIELD = "serviceInstanceListSupplierProvider";

	/**
	 * Holds static members only, so no instances are created.
	 */
	private LoadBalancerRequestUtil() {
	}

	/**
	 * 以服务原负载均衡器的实例来源，创建本地优先策略；原负载均衡器无实例来源时原样返回
	 */
	@SuppressWarnings("unchecked")
	public static ReactiveLoadBalancer<ServiceInstance> createLocalLoadBalancer(Environment environment, String serviceId, ReactiveLoadBalancer<ServiceInstance> loadBalancer) {
		// findField also searches superclasses. The tests' RoundRobinLoadBalancer yields the
		// field, while a lambda balancer does not and comes back untouched.
		Field field = ReflectionUtils.findField(loadBalancer.getClass(), SUPPLIER_PROVIDER_FIELD);
		if (field == null) {
			return loadBalancer;
		}
		// The field is not public, so access is opened before reading. The value is then cast to
		// an ObjectProvider of suppliers, which the @SuppressWarnings covers.
		ReflectionUtils.makeAccessible(field);
		ObjectProvider<ServiceInstanceListSupplier> serviceInstanceListSupplierProvider = (ObjectProvider<ServiceInstanceListSupplier>) ReflectionUtils.getField(field, loadBalancer);
		return new LocalLoadBalancer(serviceInstanceListSupplierProvider, serviceId, environment.getProperty(WEIGHTING_PROPERTY));
	}
}
