/*
 * Sample Boot service that is both caller and callee. /whoami reports the local address a request
 * arrived on and the X-Forwarded-For header it carried. /feign and /rest call whoami on service
 * demo, one through a Feign client and one through a load-balanced RestTemplate. Since demo's
 * instances are this same service, the reply shows which instance address was picked and which
 * client IP was forwarded.
 */
package com.lc.ibps.cloud.local.loadbalancer.example;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.client.loadbalancer.LoadBalanced;
import org.springframework.cloud.openfeign.EnableFeignClients;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.context.annotation.Bean;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 示例服务：调用服务 demo（由 Spring Cloud 的 simple discovery client 注册在 127.0.0.2/3/4 上，均为本服务）
 */
@SpringBootApplication
@EnableFeignClients
@RestController
public class ExampleApplication {

	@FeignClient("demo")
	public interface DemoClient {
		@GetMapping("/whoami")
		String whoami();
	}

	@Autowired
	private DemoClient demoClient;

	@Autowired
	private RestTemplate restTemplate;

	@Bean
	@LoadBalanced
	public static RestTemplate restTemplate() {
		return new RestTemplate();
	}

	@GetMapping("/whoami")
	public String whoami(HttpServletRequest request) {
		// getLocalAddr tells which instance address the caller dialed.
		return "local=" + request.getLocalAddr() + " x-forwarded-for=" + request.getHeader("X-Forwarded-For");
	}

	@GetMapping("/feign")
	public String feign() {
		return demoClient.whoami();
	}

	@GetMapping("/rest")
	public String rest() {
		// The host part is the service id demo, which the load balancer resolves.
		return restTemplate.getForObject("http://demo/whoami", String.class);
	}

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
	}
}
