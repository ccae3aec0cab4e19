/*
 * Declares a named client contract that supplies a ServiceResponse and supports resetting.
 */
package net.ixvito.api;

import response.ServiceResponse;

public interface ServiceClient {

    ServiceResponse getResponse();

    void reset();

    String getName();

}
