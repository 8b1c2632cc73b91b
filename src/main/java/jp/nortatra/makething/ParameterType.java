package jp.nortatra.makething;

/**
 * パラメータ入力のタイプ
 */
public enum ParameterType {
    /**
     * 整数
     */
    INTEGER,
    /**
     * 小数
     */
    DECIMAL,
    /**
     * 文字列など
     */
    TEXT

}
