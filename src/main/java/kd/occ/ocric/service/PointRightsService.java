/*
 * Exposes the point changes and queries as methods that each take one loosely typed param and
 * return a JSON reply. Every method rebinds the param into a typed request through bind, runs the
 * helper inside reply, and copies the resulting MServiceResult into code, message and data. A
 * KDBizException becomes a reply with its error code and message and no data key. The five change
 * methods share updatePoint and answer an empty success, while the three queries return the
 * helper's data converted to plain JSON.
 */
package kd.occ.ocric.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import kd.bos.exception.KDBizException;
import kd.occ.ocbase.common.util.serviceresult.CommonResultEnum;
import kd.occ.ocbase.common.util.serviceresult.MServiceResult;
import kd.occ.ocric.business.point.PointDetailHelper;
import kd.occ.ocric.business.point.PointRightsServiceHelper;
import kd.occ.ocric.business.point.PointSavingHelper;
import kd.occ.ocric.business.point.vo.QueryPointDetailVO;
import kd.occ.ocric.business.point.vo.QueryPointSavingVO;
import kd.occ.ocric.business.point.vo.UpdatePointVO;

/**
 * 积分权益服务: the module's service, dispatched as ("occ", "ocric", "PointRightsService", method, param).
 * Each method takes one JSON param, calls the helper and answers {code, message, data} with plain JSON data.
 */
public class PointRightsService {

    /**
     * A Date in the param is written in the same form as the text that DateUtil reads.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public JSONObject freezePoint(Object param) {
        return updatePoint(param, PointRightsServiceHelper::freezePoint);
    }

    public JSONObject unfreezePoint(Object param) {
        return updatePoint(param, PointRightsServiceHelper::unfreezePoint);
    }

    /**
     * Acts on a freeze made earlier for the same source bill number, as does unfreezePoint, so
     * callers send that srcNo again.
     */
    public JSONObject decreaseFrozenPoint(Object param) {
        return updatePoint(param, PointRightsServiceHelper::decreaseFrozenPoint);
    }

    public JSONObject increaseAvailablePoint(Object param) {
        return updatePoint(param, PointRightsServiceHelper::increaseAvailablePoint);
    }

    public JSONObject decreaseAvailablePoint(Object param) {
        return updatePoint(param, PointRightsServiceHelper::decreaseAvailablePoint);
    }

    /**
     * Passes the helper's own result through, so its code and message reach the caller unchanged,
     * unlike the detail query, which is always wrapped as success.
     */
    public JSONObject queryPointSavingByMemberId(Object param) {
        return reply(() -> PointSavingHelper.queryPointSaving(bind(param, QueryPointSavingVO.class)));
    }

    public JSONObject queryPointDetailByMemberId(Object param) {
        return reply(() -> success(PointDetailHelper.queryPointDetail(bind(param, QueryPointDetailVO.class))));
    }

    public JSONObject queryPointSavingByMemberIdList(Object param) {
        return reply(() -> {
            // Bound to a raw JSONObject rather than a request type, and the two id arrays are read
            // by key name; a missing key yields null rather than an empty list.
            JSONObject json = bind(param, JSONObject.class);
            return PointSavingHelper.queryPointSavingByMemberIdList(longList(json.getJSONArray("memberIdList")),
                    longList(json.getJSONArray("pointTypeIdList")));
        });
    }

    private static JSONObject updatePoint(Object param, Consumer<UpdatePointVO> change) {
        return reply(() -> {
            // The change runs before success is built, so a thrown exception skips the success
            // reply; only KDBizException is turned into a reply, any other exception reaches the
            // caller.
            change.accept(bind(param, UpdatePointVO.class));
            return success(null);
        });
    }

    /**
     * The helper's code and message, or the error's on a business exception.
     */
    private static JSONObject reply(Supplier<MServiceResult<Object>> call) {
        JSONObject reply = new JSONObject();
        try {
            MServiceResult<Object> result = call.get();
            reply.put("code", result.getCode());
            reply.put("message", result.getMessage());
            // JSON.toJSON turns the helper's beans, lists and maps into JSON structures, so the
            // reply carries no helper types.
            reply.put("data", JSON.toJSON(result.getData()));
        } catch (KDBizException e) {
            // On this path no data key is written, so callers must check the code before reading
            // data.
            reply.put("code", e.getErrorCode().getCode());
            reply.put("message", e.getMessage());
        }
        return reply;
    }

    private static MServiceResult<Object> success(Object data) {
        MServiceResult<Object> result = new MServiceResult<>();
        result.setCode(CommonResultEnum.SUCCESS.getCode());
        result.setMessage(CommonResultEnum.SUCCESS.getMessage());
        result.setData(data);
        return result;
    }

    private static <T> T bind(Object param, Class<T> type) {
        // Writes the param to JSON text, with any Date formatted as yyyy-MM-dd HH:mm:ss, then
        // parses that text into the target type. A Map, a JSONObject or a bean param therefore all
        // bind by property name.
        return JSON.parseObject(JSON.toJSONStringWithDateFormat(param, DATE_TIME_FORMAT), type);
    }

    private static List<Long> longList(JSONArray array) {
        // Elements are converted to Long.
        return array == null ? null : array.toJavaList(Long.class);
    }
}
