package com.peldeto.controlflex.config;

/**
 * 内置模板 ID 常量
 * <p>
 * 值即模板名称（如 {@code basic}）。
 */
public final class TemplateId {

    /** 基础模板 */
    public static final String BASIC = "basic";

    /** 基岩版模板 */
    public static final String BEDROCK = "bedrock";

    /** 推荐模板 */
    public static final String RECOMMEND = "recommend";

    /**
     * Holds constants only and is never instantiated.
     */
    private TemplateId() {}

    /** 所有内置模板 ID。 */
    public static final String[] ALL_BUILTIN = {BASIC, BEDROCK, RECOMMEND};
}
