package com.ralsatra.match.enumeration;

/**
 * Values for RequestVo.command. The notes below group them into pool management, matching and
 * person intake.
 */
public enum CommandEnum {
    //底库命令
    //- 添加底库（AddPersonPool）
    //- 删除底库（DelPersonPool）
    //- 修改底库（ModifyPersonPool）
    //- 查询底库（QueryPersonPool）
    AddPersonPool, DelPersonPool, ModifyPersonPool, QueryPersonPool,

    //比对和识别
    //- 库内比对（MatchPerson）
    MatchPerson,

    //人员入库
    UpdatePerson,

    CountMatchPerson;
}
