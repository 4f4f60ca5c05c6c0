/*
 * Describes an HTTP service whose method property starts as GET and which hands out a new
 * HTTPServiceHandler on each call.
 */
package beldetia.marvin.services.httpservice;

import beldetia.marvin.services.ServiceDescriptor;

public class HTTPServiceDescriptor extends ServiceDescriptor {

    public HTTPServiceDescriptor() {
        setProperty("method", "GET");
    }

    @Override
    public String getSimpleName() {
        return "HTTP Service";
    }

    @Override
    public HTTPServiceHandler getServiceHandler() {
        return new HTTPServiceHandler();
    }
}
