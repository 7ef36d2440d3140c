// Stand-in for the platform's custom-parameter query (the keys asked for; the store answers all).
package kd.bos.entity.param;

import java.util.Set;

public class CustomParam {
    private Set<String> searchKeySet;

    public CustomParam() {
    }

    public CustomParam(Set<String> searchKeySet) {
        this.searchKeySet = searchKeySet;
    }
}
