package jp.nortatra.makething;

import java.util.List;

import jp.nortatra.math.Triangle3DFloat;

/**
 * 想像物を表すIF
 */
public interface Thing {
    /**
     * 入力パラメータ項目の定義
     * Object[][]
     *  名称・初期値・単位・入力タイプ・入力目安文字数
     */
    public Object[][] getParameterList() ;

    /**
     * 入力パラメータのセット
     */
    public void setParameter(String[] s);

    /**
     * 現在の入力パラメータ
     */
    public String[] getParameter();

    /**
     * 3D モデルを取得する
     */
    public List<Triangle3DFloat> getModel();
}
