package com.rallavex.tse.service.integration.service.ddtalk.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 钉钉机器人消息：msgtype 为 text 时填 text，为 markdown 时填 markdown；at 指定要@的人。
 */
@Data
public class Message implements Serializable {

    private static final long serialVersionUID = -1794532981750946712L;

    private String msgtype;

    private Text text;

    private Markdown markdown;

    private AtBody at;

    @Data
    public static class Text implements Serializable {

        private static final long serialVersionUID = 5518604287341390762L;

        private String content;
    }

    @Data
    public static class Markdown implements Serializable {

        private static final long serialVersionUID = -4038127953542106310L;

        private String title;

        private String text;
    }
}
