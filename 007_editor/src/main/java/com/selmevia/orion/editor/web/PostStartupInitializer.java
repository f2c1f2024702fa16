/*
 * On web app startup, a background thread polls the servlet context for the dispatcher servlet's
 * Spring context and then calls postInitialize on the uploader controller bean. Polling is needed
 * because listeners start before servlets, so that context may not be published yet. It checks
 * every 30 seconds, up to 120 times; contextDestroyed interrupts the wait.
 */
package com.selmevia.orion.editor.web;

import com.selmevia.orion.editor.controllers.UploaderWebServiceController;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.log4j.Logger;
import org.springframework.web.context.WebApplicationContext;

public class PostStartupInitializer implements ServletContextListener {

    private static final Logger logger = Logger.getLogger(PostStartupInitializer.class);

    /**
     * This is volatile because it is written in contextInitialized and read in contextDestroyed,
     * which the container may call on different threads.
     */
    private volatile ExecutorService executor;

    @Override
    public void contextInitialized(ServletContextEvent sce) {

        final ServletContext servletContext = sce.getServletContext();

        // Create a single-threaded executor that will run on a separate thread.
        executor = Executors.newSingleThreadExecutor();
        executor.submit(() -> {
            int attempts = 0;
            final int maxAttempts = 120;  // 120 attempts * 30 seconds = 1 hour
            WebApplicationContext dispatcherContext = null;
            while (attempts < maxAttempts) {

                // The attribute only exists for a servlet named "dispatcher", following Spring's
                // per-servlet naming.
                dispatcherContext = (WebApplicationContext) servletContext
                        .getAttribute("org.springframework.web.servlet.FrameworkServlet.CONTEXT.dispatcher");
                logger.warn("Attempt " + (attempts + 1) + ": dispatcherContext is null? " + (dispatcherContext == null ? "true" : "false"));

                if (dispatcherContext != null) {
                    try {

                        logger.warn("Dispatcher context found. Post-Initializing controller.");

                        UploaderWebServiceController controller = dispatcherContext.getBean(UploaderWebServiceController.class);
                        controller.postInitialize();

                        logger.warn("Uploader controller initialized successfully.");

                    } catch (Exception e) {
                        // A failure is logged but not retried, because the loop breaks once the
                        // context is found.
                        servletContext.log("Failed to initialize uploader controller", e);
                    }
                    break;
                }
                try {
                    Thread.sleep(30000); // wait 30 seconds between attempts
                    // attempts rises only after a full sleep. An interrupt from shutdownNow
                    // restores the flag and exits early, so the error below is not logged.
                    attempts++;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            // This is true only when all attempts ran without finding the context; success or an
            // interrupt both leave attempts below the maximum.
            if (attempts == maxAttempts) {
                logger.error("UploaderWebServiceController initialization failed: dispatcher context not found after 1 hour.");
            }
        });
        // The submitted task still runs after shutdown; shutdown only stops new tasks and lets the
        // thread end once the task finishes.
        executor.shutdown();
    }

    @Override
    public void contextDestroyed(ServletContextEvent sce) {
        ExecutorService current = executor;
        if (current != null) {
            current.shutdownNow();
        }
    }

}
