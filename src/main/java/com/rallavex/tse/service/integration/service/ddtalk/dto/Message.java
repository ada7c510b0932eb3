/*
 * Serializable robot message body holding a message type, a nested Text with the content string,
 * and an AtBody for mentions. Lombok generates getters and setters, and the field names are kept
 * in lowercase form, such as msgtype.
 */
package com.rallavex.tse.service.integration.service.ddtalk.dto;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

/**
 * 钉钉机器人消息：msgtype 为 text，内容在 text；at 指定要@的人。
 */
@Getter
@Setter
public class Message implements Serializable {

    private static final long serialVersionUID = -1794532981750946712L;

    private String msgtype;

    private Text text;

    private AtBody at;

    @Getter
    @Setter
    public static class Text implements Serializable {

        private static final long serialVersionUID = 5518604287341390762L;

        private String content;
    }
}
