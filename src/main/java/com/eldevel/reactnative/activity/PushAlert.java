/*
 * Holds the fields of a push alert as plain values: a title and content, the configm and cancel
 * flags with their button texts, and a page and params as strings. It has only getters and setters
 * and no logic, and being package-private it is reachable only from this package.
 */
package com.eldevel.reactnative.activity;

final class PushAlert {

    /**
     * Both flags start false and every string starts null until its setter runs.
     */
    private boolean configm;
    private boolean cancel;
    private String title;
    private String content;
    private String configmText;
    private String cancelText;
    private String page;
    private String params;

    public String getCancelText() {
        return cancelText;
    }

    public String getConfigmText() {
        return configmText;
    }

    public String getContent() {
        return content;
    }

    public String getPage() {
        return page;
    }

    public String getParams() {
        return params;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCancel() {
        return cancel;
    }

    public boolean isConfigm() {
        return configm;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void setCancelText(String cancelText) {
        this.cancelText = cancelText;
    }

    public void setConfigm(boolean configm) {
        this.configm = configm;
    }

    public void setConfigmText(String configmText) {
        this.configmText = configmText;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public void setTitle(String title) {
        this.title = title;
    }

}
