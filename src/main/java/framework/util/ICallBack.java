/*
 * A single-method callback that DdUtil.showDialog runs when the ok button is pressed.
 */
package framework.util;

/**
 * 对话框确定按钮的回调
 */
public interface ICallBack {
	public void OnCallBack();
}
