package com.taldario.act.view;

/**
 * 用于列表items弹出
 */
public interface MenuItem {
    /**
     * 分类
     *
     * @param position
     */
    public void categoryItemClickListener(int position);

    /**
     * 排序
     *
     * @param position
     */
    public void sortItemClickListener(int position);


    /**
     * Generic item click, separate from the category and sort callbacks.
     */
    public void ItemClickListener(int position);


}
