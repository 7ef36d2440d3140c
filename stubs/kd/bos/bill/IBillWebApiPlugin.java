// Stand-in for the platform's bill web API plug-in interface.
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
