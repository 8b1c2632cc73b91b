package jp.nortatra.makething;

/**
 * 入力用パラメータを保持するクラス
 */
public class Parameter {
    /**
     * 名称
     */
    String name;
    /**
     * 初期値
     */
    String init;
    /**
     * 単位
     */
    String unit;
    /**
     * 入力タイプ（整数・小数・文字など
     */
    ParameterType type;
    /**
     * 入力文字数の目安
     */
    int length;
}
