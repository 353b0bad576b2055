package com.huawei.dli.migration.mc.sql.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One node of a MaxCompute (DataWorks) JSON export. fileContent is the SQL text, nodeContent the
 * node definition, and filePropertyContent a JSON string holding fileType ("10" for an ODPS SQL
 * node) and fileName. Other fields are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MCJsonDto {
    private String fileContent;

    private String nodeContent;

    private String filePropertyContent;

    public String getFileContent() {
        return fileContent;
    }

    public void setFileContent(String fileContent) {
        this.fileContent = fileContent;
    }

    public String getNodeContent() {
        return nodeContent;
    }

    public void setNodeContent(String nodeContent) {
        this.nodeContent = nodeContent;
    }

    public String getFilePropertyContent() {
        return filePropertyContent;
    }

    public void setFilePropertyContent(String filePropertyContent) {
        this.filePropertyContent = filePropertyContent;
    }
}
