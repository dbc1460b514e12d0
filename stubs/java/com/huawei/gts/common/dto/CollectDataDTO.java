// Stand-in for the maker's GTS CollectDataDTO: one record of runtime data collected for a method
// (its class, signature, the recorded mock trace JSON and the record's status).
package com.huawei.gts.common.dto;

import lombok.Data;

@Data
public class CollectDataDTO {
    private String className;

    private String methodSignature;

    private String mockTrace;

    private String status;
}
