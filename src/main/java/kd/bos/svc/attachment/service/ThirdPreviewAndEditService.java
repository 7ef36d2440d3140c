/*
 * A pluggable third-party preview and edit service: it answers the callback paths the common
 * filter does not route itself and is told about every edited file that has been saved.
 */
package kd.bos.svc.attachment.service;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.svc.attachment.service.args.SaveEditFileArgs;

public interface ThirdPreviewAndEditService {

    void execute(HttpServletRequest request, HttpServletResponse response) throws IOException;

    void saveEditFile(SaveEditFileArgs args);
}
