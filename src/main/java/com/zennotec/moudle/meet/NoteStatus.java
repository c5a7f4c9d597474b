package com.zennotec.moudle.meet;

import java.io.Serializable;

/**
 * @Description: 笔录状态（MeetItem.statusList 的元素），本版本未读取其内容
 */
public class NoteStatus implements Serializable {
}
