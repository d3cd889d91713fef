package kd.occ.ocdbd.service;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.occ.ocbase.common.enums.EnableStatusEnum;
import kd.occ.ocbase.common.pojo.dto.member.user.QueryUserEnableByIdsDTO;
import kd.occ.ocbase.common.pojo.vo.member.user.QueryUserEnableByIdsVO;
import kd.occ.ocbase.common.util.serviceresult.CommonResultEnum;

/**
 * Stand-in for the master-data app (ocdbd): the member service, reached by service dispatch.
 */
public class UserService {

    /**
     * 查询会员启用状态和会员状态
     *
     * @param dto 会员id集合
     * @return {code, message, data: 查到的会员的 QueryUserEnableByIdsVO 列表}
     */
    public JSONObject queryUserEnableByIds(QueryUserEnableByIdsDTO dto) {
        QFilter qFilter = new QFilter("id", "in", dto.getUserIds());
        DynamicObjectCollection memberColl = QueryServiceHelper.query("ocdbd_member", "id,enable,status",
                qFilter.toArray());
        List<QueryUserEnableByIdsVO> data = new ArrayList<>(memberColl.size());
        for (DynamicObject member : memberColl) {
            QueryUserEnableByIdsVO vo = new QueryUserEnableByIdsVO();
            vo.setUserId(member.getLong("id"));
            vo.setEnable(EnableStatusEnum.ENABLE.getValue().equals(member.getString("enable")));
            vo.setUserStatus(member.getString("status"));
            data.add(vo);
        }
        JSONObject result = new JSONObject();
        result.put("code", CommonResultEnum.SUCCESS.getCode());
        result.put("message", CommonResultEnum.SUCCESS.getMessage());
        result.put("data", data);
        return result;
    }
}
