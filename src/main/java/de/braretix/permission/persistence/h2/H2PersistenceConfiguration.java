/*
 * Spring configuration that registers this package's repositories and the DAOSupportImpl package
 * for component scanning. It also exposes H2's web console servlet.
 */
package de.braretix.permission.persistence.h2;

import de.braretix.permission.persistence.jdbc.DAOSupportImpl;

import org.h2.server.web.JakartaWebServlet;
import org.springframework.boot.web.servlet.ServletRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@SuppressWarnings("javadoc")
@Configuration
@ComponentScan(basePackageClasses = { H2PersistenceConfiguration.class,
    DAOSupportImpl.class })
public class H2PersistenceConfiguration {
  @Bean
  public ServletRegistrationBean<JakartaWebServlet> h2servletRegistration() {
    final ServletRegistrationBean<JakartaWebServlet> registration = new ServletRegistrationBean<>(
        new JakartaWebServlet());
    registration.addUrlMappings("/h2-console/*");
    return registration;
  }
}
