// Stand-in for the platform's parameter reader service interface.
package kd.bos.param.service;

import java.util.Map;

public interface IParameterReaderService {

    /** The saved values of a parameter form; empty when none were saved. */
    Map<String, Object> loadPublicParameterFromCache(String formId);
}
