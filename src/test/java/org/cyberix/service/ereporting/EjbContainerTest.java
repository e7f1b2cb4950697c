package org.cyberix.service.ereporting;

import jakarta.ejb.embeddable.EJBContainer;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Map;

import javax.naming.NamingException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.TestInstance;

/**
 * Runs the test's beans in the embedded EJB container, on its in-memory database; the test
 * object itself is injected once bound as "inject".
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class EjbContainerTest {

    EJBContainer container;

    @BeforeAll
    void startContainer() {
        // The schema is created on start and dropped on close, so each test class starts empty.
        // getClass() gives the concrete subclass, not this one.
        container = EJBContainer.createEJBContainer(Map.of("cyberix.hibernate.hbm2ddl.auto", "create-drop",
            "openejb.additionnal.callers", getClass().getName()));
    }

    @AfterAll
    void closeContainer() {
        container.close();
    }

    static Date date(String localDateTime) {
        // Parsed in the default zone, the zone the code under test uses for days.
        return Date.from(LocalDateTime.parse(localDateTime).atZone(ZoneId.systemDefault()).toInstant());
    }

    <T> T lookup(Class<T> beanClass) throws NamingException {
        // Depends on the module name and the bean's simple class name; renaming either breaks the
        // lookup.
        return beanClass.cast(container.getContext().lookup("java:global/cyberix-ereporting/" + beanClass.getSimpleName()));
    }
}
