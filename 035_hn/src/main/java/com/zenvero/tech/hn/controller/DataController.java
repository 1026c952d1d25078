/*
 * Spring REST controller under /bcld/ that takes farm-machine terminal registrations and edits,
 * position, trace, job, plot and image uploads, and answers job and area statistics queries. Each
 * endpoint with AccessID/AccessPwd path variables first returns bean-validation errors, then
 * checks the pair with userValid, and then may rewrite device IDs through isExistDid by adding the
 * "huida_" prefix. Registrations and positions go to the provincial platform through
 * Constants.sendMsg when send.province is "1". Registrations are then posted to the machinery
 * platform, and accepted data is stored through SaveReportMsgApi. State is shared across calls
 * through Constants.dids (regVME adds to it, VehicleJob requires it), Constants.userMap, and the
 * Redis keys nrmv:hunan:repeat, nrmv:hunan:regedit, nrmv:hunan:thrid:workinfo:* and
 * nrmv:hunan:jobtype. Results use code "0" for success and "1" for failure, with the reason in
 * errorMsg.
 */
package com.zenvero.tech.hn.controller;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateTime;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.zenvero.tech.hn.entity.CountyInfo;
import com.zenvero.tech.hn.entity.FarmWork;
import com.zenvero.tech.hn.entity.JobImg;
import com.zenvero.tech.hn.entity.JobPlot;
import com.zenvero.tech.hn.entity.JobTypeOrArea;
import com.zenvero.tech.hn.entity.JsonEntity;
import com.zenvero.tech.hn.entity.RegisterTerminal;
import com.zenvero.tech.hn.entity.Result;
import com.zenvero.tech.hn.entity.VMEINFO;
import com.zenvero.tech.hn.entity.VMEINFO2;
import com.zenvero.tech.hn.entity.VehicleJob;
import com.zenvero.tech.hn.entity.VehiclePos;
import com.zenvero.tech.hn.entity.VehicleTrace;
import com.zenvero.tech.hn.params.AreaStatInfoParams;
import com.zenvero.tech.hn.params.JobImgParams;
import com.zenvero.tech.hn.params.JobListParams;
import com.zenvero.tech.hn.params.JobPlotParams;
import com.zenvero.tech.hn.params.JobStatInfoParams;
import com.zenvero.tech.hn.params.VehicleJobParams;
import com.zenvero.tech.hn.params.VehiclePosParams;
import com.zenvero.tech.hn.params.VehicleTraceParams;
import com.zenvero.tech.hn.params.VeminfoParams;
import com.zenvero.tech.hn.params.send.VeminfoParamsSend;
import com.zenvero.tech.hn.service.FarmWorkService;
import com.zenvero.tech.hn.service.SaveReportMsgApi;
import com.zenvero.tech.hn.util.Constants;
import com.zenvero.tech.hn.util.TraceUtil;

import hbase.org.apache.hbase.thirdparty.com.google.gson.Gson;
import hbase.org.apache.hbase.thirdparty.com.google.gson.reflect.TypeToken;

import io.swagger.annotations.Api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

import sunyu.toolkit.hbase.util.HbaseTool;

import uml.tech.bigdata.sdkredis.ext.StringRedisTemplateExt;

import static org.springframework.http.MediaType.APPLICATION_JSON_VALUE;

@Api(tags = "数据接收")
@RestController
@RequestMapping("/bcld/")
@CrossOrigin
public class DataController {

    /**
     * Hutool logger; it records provincial forwarding payloads and the raw reply bodies of the
     * machinery platform.
     */
    Log log = LogFactory.get();

    /**
     * Redis access used for the repeat-did set, the regedit status hash, the daily workinfo hashes
     * and the jobtype lookup hash.
     */
    @Autowired
    StringRedisTemplateExt stringRedisTemplateExt;

    @Autowired
    SaveReportMsgApi saveReportMsgApi;

    @Autowired
    FarmWorkService farmWorkService;

    @Autowired
    TraceUtil traceUtil;

    /**
     * regVME posts the RegisterTerminal JSON here and treats the reply as success only when its
     * body contains "成功".
     */
    @Value("${nj.register.url}")
    String njRegisterUrl;

    /**
     * regEdit posts the cooperative change here, as terminal plus cooper, and needs "申请成功" in the
     * reply.
     */
    @Value("${nj.editCooperative.url}")
    String njRegEditCooperativeUrl;

    /**
     * regEdit posts owner and vehicle changes here and needs "修改成功" in the reply.
     */
    @Value("${nj.editInfo.url}")
    String njRegEditInfoUrl;

    /**
     * regEdit form-posts TerminalNos here and expects a JSON array of VMEINFO; an empty array
     * means the device is not registered.
     */
    @Value("${nj.getTerminalInfo.url}")
    String njGetTerminalInfoUrl;

    /**
     * Forwarding to the provincial platform is on only when this is exactly "1"; any other value
     * skips it and leaves the result at "0".
     */
    @Value("${send.province}")
    String send2Province;

    /**
     * Passed to Constants.sendMsg. regAllVME also uses it as a format template, filling its
     * placeholders with the method name, the access ID and the password.
     */
    @Value("${hn.url}")
    String hnUrl;

    @Value("${hn.access.id}")
    String hnAccessID;

    @Value("${hn.access.pwd}")
    String hnAccessPwd;

    /**
     * Format template filled by getAreaStatInfo with a county ID and a manufacturer ID to list the
     * terminals of that county.
     */
    @Value("${nj.getTerminalByOrg.url}")
    String njGetTerminalByOrg;

    @Autowired
    HbaseTool hbaseTool;

    /**
     * Shared Gson used to parse platform replies and stored JSON; it is also handed to
     * Constants.sendMsg.
     */
    Gson gson = new Gson();

    /**
     * Ignores its body: it serialises a fixed Result with Hutool, parses it back with Gson, prints
     * both fields and returns the original object.
     */
    @PostMapping(value = "/test")
    public Result test(@RequestBody VMEINFO2 VMEINFO2) throws JsonProcessingException {
        Result result = new Result();
        result.setResultCode("1");
        result.setErrorMsg("ooooooo");
        Result   result1=gson.fromJson(JSONUtil.toJsonStr(result), new TypeToken<Result>() {
        }.getType());
        System.out.println(result1.getResultCode()+"--"+result1.getErrorMsg());
        return result;
    }


    /**
     * 接收设备注册信息
     *
     * @return
     */

    @PostMapping(value = "/RegVME/{AccessID}/{AccessPwd}", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    public Result regVME(@RequestBody @Valid VeminfoParams params, BindingResult br,
                         @PathVariable("AccessID") String AccessID, @PathVariable("AccessPwd") String AccessPwd) {

        // Starts as success; each failed check below sets "1" with a message and returns at once,
        // so later steps run only on valid input.
        Result result = new Result();
        result.setResultCode("0");
        if (br.hasErrors()) {
            result.setResultCode("1");
            result.setErrorMsg(br.getAllErrors().toString());
            return result;
        }

        // Credentials are checked only after validation, so a malformed body is reported even when
        // the account is wrong.
        if (!userValid(AccessID, AccessPwd)) {
            result.setResultCode("1");
            result.setErrorMsg("帐号密码错误");
            return result;
        }

        // 特殊处理：同一did可能已被其他接入方使用，此时加前缀保证不重复
        if (isExistDid(AccessID, params.getVMEINFO().getOrgVMEID(), true)) {
            // isSelectDB is true here, so for the "huida" account a DB hit also adds the ID to the
            // Redis repeat set. From then on every other endpoint prefixes the same ID from Redis
            // alone; for example "A123" becomes "huida_A123".
            params.getVMEINFO().setOrgVMEID("huida_" + params.getVMEINFO().getOrgVMEID());
        }

        // Copies the (possibly prefixed) fields by property name into a separate VMEINFO, so
        // blanking its town on retry leaves params untouched for the local registration below.
        VMEINFO province_veminfo=new VMEINFO();
        VeminfoParamsSend veminfoParamsSend=new VeminfoParamsSend();
        BeanUtils.copyProperties(params.getVMEINFO(),province_veminfo);
        veminfoParamsSend.setVMEINFO(province_veminfo);

        // The limit is checked after prefixing. An 11-character ID that receives "huida_" grows to
        // 17 characters and is rejected here, before anything is sent.
        if (province_veminfo.getOrgVMEID().length() > 16) {
            result.setResultCode("1");
            result.setErrorMsg("终端编号长度超限 最大长度为16");
            return result;
        }

        // 转发到省平台
        if ("1".equals(send2Province)) {

            log.info("发送省平台数据:{}", JSONUtil.toJsonStr(veminfoParamsSend));
            result = Constants.sendMsg(gson, hnUrl, hnAccessID, hnAccessPwd, "RegVME", JSONUtil.toJsonStr(veminfoParamsSend));
            // If the province reports a division-hierarchy error ("区划从属关系错误"), it is sent once
            // more with an empty town name; any other error is not retried.
            if(result.getResultCode().equals("1") && result.getErrorMsg().contains("区划从属关系错误")){
                province_veminfo.setTownName("");
                veminfoParamsSend.setVMEINFO(province_veminfo);
                log.info("重新注册:{}", JSONUtil.toJsonStr(veminfoParamsSend));
                result = Constants.sendMsg(gson, hnUrl, hnAccessID, hnAccessPwd, "RegVME", JSONUtil.toJsonStr(veminfoParamsSend));
            }

            // An "已注册" (already registered) error counts as success, so a device the province
            // already knows still goes on to local registration.
            if (result.getResultCode().equals("1") && !result.getErrorMsg().contains("已注册")) {
                log.info("省平台注册失败:{}, {}", JSONUtil.toJsonStr(veminfoParamsSend), JSONUtil.toJsonStr(result));
                return result;
            } else {
                log.info("省平台注册成功:{}", JSONUtil.toJsonStr(veminfoParamsSend));
            }
        }

        // Built from params, not from the province copy, so the town name stays as received even
        // if the provincial retry blanked it.
        RegisterTerminal registerTerminal = new RegisterTerminal();
        registerTerminal.setCityName(params.getVMEINFO().getCItyName());
        // The village field is sent as the cooperative name.
        registerTerminal.setCooperationName(params.getVMEINFO().getVillName());
        String countyName = params.getVMEINFO().getCountyName();
        // Normalises a few county spellings to the names the machinery platform uses; any other
        // county name passes through unchanged.
        if (countyName.equals("大通湖区")) {
            countyName = "大通湖管理区";
        } else if (countyName.equals("益阳市大通湖管理区")) {
            countyName = "大通湖管理区";
        } else if (countyName.equals("常德市西洞庭管理区")) {
            countyName = "西洞庭管理区";
        } else if (countyName.equals("常德市西湖管理区")) {
            countyName = "西湖管理区";
        } else if (countyName.equals("岳阳市屈原管理区")) {
            countyName = "屈原管理区";
        } else if (countyName.equals("湖南益阳高新技术产业园区")) {
            countyName = "高新技术产业园区";
        }
        registerTerminal.setCountyName(countyName);
        registerTerminal.setOrgName(params.getVMEINFO().getOrgName());
        registerTerminal.setOwnerName(params.getVMEINFO().getOwnerName());
        registerTerminal.setOwnerPhone(params.getVMEINFO().getOwnerTelNum());
        registerTerminal.setProvinceName(params.getVMEINFO().getProName());
        registerTerminal.setTown(params.getVMEINFO().getTownName());
        // AmNo fills both vehicle-number fields, while the vehicle model comes from VehicleNum.
        registerTerminal.setVehicleNo(params.getVMEINFO().getAmNo());
        registerTerminal.setVehicleNum(params.getVMEINFO().getAmNo());
        registerTerminal.setTerminalNo(params.getVMEINFO().getOrgVMEID());
        registerTerminal.setTerminalModel(params.getVMEINFO().getVMEModel());
        registerTerminal.setVehicleModel(params.getVMEINFO().getVehicleNum());
        String amType = params.getVMEINFO().getAmType();
        // Turns the machine-type code into its Chinese label for codes 10, 04, 02, 03 and 020304;
        // any other value is sent as received.
        if ("10".equals(amType)) {
            amType = "拖拉机";
        } else if ("04".equals(amType)) {
            amType = "收获机";
        } else if ("02".equals(amType)) {
            amType = "插秧机";
        } else if ("03".equals(amType)) {
            amType = "植保机";
        } else if ("020304".equals(amType)) {
            amType = "抛秧机";
        }
        registerTerminal.setVehicleType(amType);

        System.out.println(JSONUtil.toJsonStr(registerTerminal));
        String body = HttpRequest.post(njRegisterUrl)
                .body(JSONUtil.toJsonStr(registerTerminal))
                .execute().body();

        // Success is judged only by a substring of the reply body; on failure the whole body
        // becomes the error message.
        if(body.contains("成功")){
            log.info("农机平台注册成功:" + body);

            // 保存注册数据
            JsonEntity entity = new JsonEntity();
            entity.setId(UUID.randomUUID().toString());
            entity.setData(JSONUtil.toJsonStr(params.getVMEINFO()));
            entity.setAccessId(AccessID);
            // The raw registration is stored once per accepted call with a fresh UUID and the
            // caller's access ID.
            saveReportMsgApi.saveRegVME(entity);
            // Resets the code, because an "已注册" reply from the province may have left it at "1".
            result.setResultCode("0");
            // Registering the ID in the shared dids set is what lets VehicleJob accept job uploads
            // for this device.
            Constants.dids.add(params.getVMEINFO().getOrgVMEID());
        } else {
            log.info("农机平台注册失败:" + body);
            result.setResultCode("1");
            result.setErrorMsg(body);
        }
        return result;
    }

    @PostMapping(value = "/RegEdit/{AccessID}/{AccessPwd}", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    public Result regEdit(@RequestBody @Valid VeminfoParams params, BindingResult br,
                          @PathVariable("AccessID") String AccessID, @PathVariable("AccessPwd") String AccessPwd) {

        Result result = new Result();
        result.setResultCode("0");
        if (br.hasErrors()) {
            result.setResultCode("1");
            result.setErrorMsg(br.getAllErrors().toString());
            return result;
        }

        if (!userValid(AccessID, AccessPwd)) {
            result.setResultCode("1");
            result.setErrorMsg("帐号密码错误");
            return result;
        }

        // 特殊处理：同一did可能已被其他接入方使用，此时加前缀保证不重复
        if (isExistDid(AccessID, params.getVMEINFO().getOrgVMEID(), false)) {
            // isSelectDB is false, so only the Redis repeat set decides the prefix here.
            params.getVMEINFO().setOrgVMEID("huida_" + params.getVMEINFO().getOrgVMEID());
        }

        VMEINFO2 vmeInfo = params.getVMEINFO();

        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("TerminalNos", vmeInfo.getOrgVMEID());
        // Form post rather than JSON; the reply must parse as a list, and only its first element
        // is compared below.
        String response = HttpUtil.post(njGetTerminalInfoUrl, paramMap);
        List<VMEINFO> vmeInfoList = gson.fromJson(response, new TypeToken<List<VMEINFO>>() {
        }.getType());

        if (CollectionUtils.isEmpty(vmeInfoList)) {
            result.setResultCode("1");
            result.setErrorMsg("该设备未注册，请先注册后再进行修改");
            return result;
        }

        // Becomes "1" only when a cooperative change was accepted; it is the value written to the
        // regedit hash.
        String checkStatus = "0";
        String countyName = vmeInfo.getCountyName();
        if (countyName.equals("大通湖区")) {
            countyName = "大通湖管理区";
        } else if (countyName.equals("益阳市大通湖管理区")) {
            countyName = "大通湖管理区";
        } else if (countyName.equals("常德市西洞庭管理区")) {
            countyName = "西洞庭管理区";
        } else if (countyName.equals("常德市西湖管理区")) {
            countyName = "西湖管理区";
        } else if (countyName.equals("岳阳市屈原管理区")) {
            countyName = "屈原管理区";
        } else if (countyName.equals("湖南益阳高新技术产业园区")) {
            countyName = "高新技术产业园区";
        }
        // The normalised county is written back into vmeInfo, so the change checks and the JSON
        // stored by saveRegEdit both carry it.
        vmeInfo.setCountyName(countyName);

        // Same code-to-label mapping as in regVME. The mapped label is compared and sent, but
        // vmeInfo keeps the raw code.
        String amType = vmeInfo.getAmType();
        if ("10".equals(amType)) {
            amType = "拖拉机";
        } else if ("04".equals(amType)) {
            amType = "收获机";
        } else if ("02".equals(amType)) {
            amType = "插秧机";
        } else if ("03".equals(amType)) {
            amType = "植保机";
        } else if ("020304".equals(amType)) {
            amType = "抛秧机";
        }

        VMEINFO vmeInfoData = vmeInfoList.get(0);
        // Each check compares the registered record with the request; the cooperative and the
        // device fields are updated through separate platform calls.
        boolean cooperativeIsUpdate = vmeInfoData.checkCooperativeIsUpdate(vmeInfo);
        boolean vemIsUpdate = vmeInfoData.checkVemIsUpdate(vmeInfo, amType);

        // A request that changes nothing is refused and nothing is stored.
        if (!cooperativeIsUpdate && !vemIsUpdate) {
            result.setResultCode("1");
            result.setErrorMsg("该设备注册信息未变化，请检查后重试");
            return result;
        }

        // Runs the cooperative change first. If it fails, the device change is never tried and
        // nothing is written to Redis or to storage.
        if (cooperativeIsUpdate) {
            RegisterTerminal registerTerminal = new RegisterTerminal();
            registerTerminal.setCooperationName(vmeInfo.getVillName());
            registerTerminal.setProvinceName(vmeInfo.getProName());
            registerTerminal.setCityName(vmeInfo.getCItyName());
            registerTerminal.setCountyName(countyName);
            registerTerminal.setTown(vmeInfo.getTownName());

            Map<String, Object> editMap = new HashMap<>();
            editMap.put("terminal", vmeInfo.getOrgVMEID());
            editMap.put("cooper", registerTerminal);
            String paramStr = JSONUtil.toJsonStr(editMap);
            System.out.println(JSONUtil.toJsonStr(paramStr));

            String editResponse = HttpRequest.post(njRegEditCooperativeUrl)
                    .body(paramStr)
                    .execute().body();

            if(!editResponse.contains("申请成功")){
                log.info("农机平台合作社信息申请失败:{}, {}", JSONUtil.toJsonStr(vmeInfo), JSONUtil.toJsonStr(editResponse));
                result.setResultCode("1");
                result.setErrorMsg(editResponse);
                return result;
            }

            log.info("农机平台合作社信息申请成功:" + editResponse);
            result.setResultCode("0");
            checkStatus = "1";
        }

        // Reached after any cooperative change has already been accepted. A failure here still
        // returns "1" and skips the regedit and storage steps below.
        if (vemIsUpdate) {
            Map<String, Object> editMap = new HashMap<>();
            editMap.put("terminal", vmeInfo.getOrgVMEID());
            editMap.put("ownerName", vmeInfo.getOwnerName());
            editMap.put("ownerPhone", vmeInfo.getOwnerTelNum());
            editMap.put("VehicleNumber", vmeInfo.getAmNo());
            editMap.put("VehicleCategory", amType);
            editMap.put("VehicleModel", vmeInfo.getVehicleNum());

            String paramStr = JSONUtil.toJsonStr(editMap);
            System.out.println(JSONUtil.toJsonStr(paramStr));

            String editResponse = HttpRequest.post(njRegEditInfoUrl)
                    .body(paramStr)
                    .execute().body();

            if(!editResponse.contains("修改成功")){
                log.info("农机平台设备信息修改失败:{}, {}", JSONUtil.toJsonStr(vmeInfo), JSONUtil.toJsonStr(editResponse));
                result.setResultCode("1");
                result.setErrorMsg(editResponse);
                return result;
            }

            log.info("农机平台设备信息修改成功:" + editResponse);

            result.setResultCode("0");
        }

        // Only the first edit of a terminal sets its status. For example, a device-only edit
        // stores "0", and a later cooperative edit does not raise it to "1".
        if(!stringRedisTemplateExt.opsForHash().hasKey("nrmv:hunan:regedit", vmeInfo.getOrgVMEID())) {
            stringRedisTemplateExt.opsForHash().put("nrmv:hunan:regedit", vmeInfo.getOrgVMEID(), checkStatus);
        }
        // Every successful edit is stored, whether or not the status hash was written.
        saveReportMsgApi.saveRegEdit(vmeInfo.getOrgVMEID(), JSONUtil.toJsonStr(vmeInfo), AccessID);
        return result;
    }

    @PostMapping(value = "/VehiclePos/{AccessID}/{AccessPwd}", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    public Result vehiclePos(@RequestBody @Valid VehiclePosParams params, BindingResult br,
                             @PathVariable("AccessID") String AccessID, @PathVariable("AccessPwd") String AccessPwd) {

        Result result = new Result();
        result.setResultCode("0");
        if (br.hasErrors()) {
            result.setResultCode("1");
            result.setErrorMsg(br.getAllErrors().toString());
            return result;
        }

        if (!userValid(AccessID, AccessPwd)) {
            result.setResultCode("1");
            result.setErrorMsg("帐号密码错误");
            return result;
        }

        // Unlike the other upload endpoints, an empty batch is an error here.
        if (CollectionUtils.isEmpty(params.getVehiclePos())) {
            result.setResultCode("1");
            result.setErrorMsg("未传点位数据");
            return result;
        }

        // The 200-item cap is checked before any ID rewriting or forwarding.
        if (params.getVehiclePos().size() > 200) {
            result.setResultCode("1");
            result.setErrorMsg("一次最多上传200条");
            return result;
        }

        // 特殊处理：同一did可能已被其他接入方使用，此时加前缀保证不重复
        String vmeId = params.getVehiclePos().get(0).getVMEID();
        if (isExistDid(AccessID, vmeId, false)) {
            vmeId = "huida_" + vmeId;
            for (VehiclePos pos : params.getVehiclePos()) {
                pos.setVMEID(vmeId);
            }
        }

        // Job types 101, 102 and 103 are sent to the province as 12, and the index and original
        // value are kept. For example, types [5, 101, 7] give {1: 101} and are sent as [5, 12, 7].
        Map<Integer, Integer> posJobType = new HashMap<>();
        List<VehiclePos> vehiclePosList = params.getVehiclePos();
        for (int i = 0; i < vehiclePosList.size(); i++) {
            VehiclePos vehiclePos = vehiclePosList.get(i);
            if (vehiclePos.getJobType() == 101 || vehiclePos.getJobType() == 102 || vehiclePos.getJobType() == 103) {
                posJobType.put(i, vehiclePos.getJobType());
                vehiclePos.setJobType(12);
            }
        }
        params.setVehiclePos(vehiclePosList);

        // 转发到省平台
        if ("1".equals(send2Province)) {

            // The first point is used only to identify the batch in the failure log.
            VehiclePos vehiclePos = params.getVehiclePos().get(0);
            result = Constants.sendMsg(gson, hnUrl, hnAccessID, hnAccessPwd, "VehiclePos", JSONUtil.toJsonStr(params));
            // If forwarding fails, the batch is not stored and the province's result is returned
            // to the caller.
            if (result.getResultCode().equals("1")) {
                log.info("向省平台发送位置失败:did：{} 时间：{}, {}", vehiclePos.getVMEID(), vehiclePos.getPTime(), JSONUtil.toJsonStr(result));
                return result;
            }
        }

        // Puts the original 101–103 values back by index, so the stored copy keeps what the caller
        // sent.
        if (MapUtil.isNotEmpty(posJobType)) {
            posJobType.forEach((k, v) -> {
                vehiclePosList.get(k).setJobType(v);
            });
        }

        // The whole batch is stored as a single JSON entity under a fresh UUID.
        JsonEntity entity = new JsonEntity();
        entity.setId(UUID.randomUUID().toString());
        entity.setData(JSONUtil.toJsonStr(params.getVehiclePos()));
        entity.setAccessId(AccessID);
        saveReportMsgApi.saveVehiclePos(entity);

        result.setResultCode("0");
        return result;
    }

    @PostMapping(value = "/VehicleJob/{AccessID}/{AccessPwd}", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    public Result VehicleJob(@RequestBody @Valid VehicleJobParams params, BindingResult br,
                             @PathVariable("AccessID") String AccessID, @PathVariable("AccessPwd") String AccessPwd) {
        Result result = new Result();
        result.setResultCode("0");

        if (br.hasErrors()) {
            result.setResultCode("1");
            result.setErrorMsg(br.getAllErrors().toString());
            return result;
        }

        if (!userValid(AccessID, AccessPwd)) {
            result.setResultCode("1");
            result.setErrorMsg("帐号密码错误");
            return result;
        }

        // nothing to store
        if (CollectionUtils.isEmpty(params.getVehicleJob())) {
            // An empty or missing list succeeds with nothing stored.
            return result;
        }

        // 特殊处理：同一did可能已被其他接入方使用，此时加前缀保证不重复
        String vmeId = params.getVehicleJob().get(0).getVMEID();
        if (isExistDid(AccessID, vmeId, false)) {
            vmeId = "huida_" + vmeId;
            for (VehicleJob job : params.getVehicleJob()) {
                job.setVMEID(vmeId);
            }
        }

        // Every job's ID must be in the registered set. The first unknown ID stops the loop, and
        // its message names only that ID.
        for (VehicleJob vehicleJob : params.getVehicleJob()) {
            if (!Constants.dids.contains(vehicleJob.getVMEID())) {
                result.setErrorMsg(StrUtil.format("{}未注册", vehicleJob.getVMEID()));
                result.setResultCode("1");
                break;
            }

        }
        if (result.getResultCode().equals("1")) {
            return result;
        }

        // Checked after registration, so an oversized batch that also holds an unregistered ID
        // reports the unregistered ID.
        if (params.getVehicleJob().size() > 200) {
            result.setResultCode("1");
            result.setErrorMsg("一次最多上传200条");
            return result;
        }

        JsonEntity entity = new JsonEntity();
        entity.setId(UUID.randomUUID().toString());
        entity.setData(JSONUtil.toJsonStr(params.getVehicleJob()));
        entity.setAccessId(AccessID);
        saveReportMsgApi.saveVehicleJob(entity);

        // Marks each job in today's hash (server clock, yyyyMMdd) under the field
        // "<VMEID>_<yyyy-MM-dd of JobEndTime>" with "0". The end time must use the "yyyy-MM-dd
        // HH:mm:ss" pattern.
        for(VehicleJob vehicleJob : params.getVehicleJob()) {
            String key = StrUtil.format("nrmv:hunan:thrid:workinfo:{}", DateTime.now().toString("yyyyMMdd"));
            stringRedisTemplateExt.opsForHash().put(key, StrUtil.format("{}_{}",
                    vehicleJob.getVMEID(),
                    DateTime.of(vehicleJob.getJobEndTime(), "yyyy-MM-dd HH:mm:ss").toString("yyyy-MM-dd")),
                    "0");
        }

        result.setResultCode("0");
        return result;
    }

    /**
     *本接口用于上传设备作业时产生的工况数据。
     * @param params
     * @param br
     * @param AccessID
     * @param AccessPwd
     * @return
     */

    @PostMapping(value = "/VehicleTrace/{AccessID}/{AccessPwd}", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    public Result vehicleTrace(@RequestBody @Valid VehicleTraceParams params, BindingResult br,
                             @PathVariable("AccessID") String AccessID, @PathVariable("AccessPwd") String AccessPwd) {
        Result result = new Result();
        result.setResultCode("0");

        if (br.hasErrors()) {
            result.setResultCode("1");
            result.setErrorMsg(br.getAllErrors().toString());
            return result;
        }

        if (!userValid(AccessID, AccessPwd)) {
            result.setResultCode("1");
            result.setErrorMsg("帐号密码错误");
            return result;
        }

        // nothing to store
        if (CollectionUtils.isEmpty(params.getVehicleTrace())) {
            // An empty or missing list succeeds with nothing stored.
            return result;
        }

        // The 200-item cap is checked before prefixing, as in vehiclePos.
        if (params.getVehicleTrace().size() > 200) {
            result.setResultCode("1");
            result.setErrorMsg("一次最多上传200条");
            return result;
        }

        // 特殊处理：同一did可能已被其他接入方使用，此时加前缀保证不重复
        String vmeId = params.getVehicleTrace().get(0).getVMEID();
        if (isExistDid(AccessID, vmeId, false)) {
            vmeId = "huida_" + vmeId;
            for (VehicleTrace trace : params.getVehicleTrace()) {
                trace.setVMEID(vmeId);
            }
        }

        if (!CollectionUtils.isEmpty(params.getVehicleTrace())) {

            Map<Integer, Integer> posJobType = new HashMap<>();
            List<VehicleTrace> vehicleTraceList = params.getVehicleTrace();
            for (int i = 0; i < vehicleTraceList.size(); i++) {
                VehicleTrace vehicleTrace = vehicleTraceList.get(i);
                if (vehicleTrace.getJobType() == 101 || vehicleTrace.getJobType() == 102 || vehicleTrace.getJobType() == 103) {
                    posJobType.put(i, vehicleTrace.getJobType());
                    vehicleTrace.setJobType(12);
                }
            }
            params.setVehicleTrace(vehicleTraceList);

            if (MapUtil.isNotEmpty(posJobType)) {
                posJobType.forEach((k, v) -> {
                    vehicleTraceList.get(k).setJobType(v);
                });
            }

            // Stored as one entity per batch, with the job types as received.
            JsonEntity entity = new JsonEntity();
            entity.setId(UUID.randomUUID().toString());
            entity.setData(JSONUtil.toJsonStr(params.getVehicleTrace()));
            entity.setAccessId(AccessID);
            saveReportMsgApi.saveVehicleTrace(entity);
        }

        return result;
    }


    /**
     * 上传作业地块数据
     * @param params
     * @param br
     * @param AccessID
     * @param AccessPwd
     * @return
     */

    @PostMapping(value = "/JobPlot/{AccessID}/{AccessPwd}", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    public Result JobPlot(@RequestBody @Valid JobPlotParams params, BindingResult br,
                               @PathVariable("AccessID") String AccessID, @PathVariable("AccessPwd") String AccessPwd) {
        Result result = new Result();
        result.setResultCode("0");

        if (br.hasErrors()) {
            result.setResultCode("1");
            result.setErrorMsg(br.getAllErrors().toString());
            return result;
        }

        if (!userValid(AccessID, AccessPwd)) {
            result.setResultCode("1");
            result.setErrorMsg("帐号密码错误");
            return result;
        }

        // nothing to store
        if (CollectionUtils.isEmpty(params.getJobPlot())) {
            // An empty or missing list succeeds with nothing stored.
            return result;
        }

        // Plot uploads are capped at 50 items per call.
        if (params.getJobPlot().size() > 50) {
            result.setResultCode("1");
            result.setErrorMsg("一次最多上传50条");
            return result;
        }

        // 特殊处理：同一did可能已被其他接入方使用，此时加前缀保证不重复
        String vmeId = params.getJobPlot().get(0).getVMEID();
        if (isExistDid(AccessID, vmeId, false)) {
            vmeId = "huida_" + vmeId;
            for (JobPlot plot : params.getJobPlot()) {
                plot.setVMEID(vmeId);
            }
        }

        Map<Integer, Integer> posJobType = new HashMap<>();
        List<JobPlot> jobPlotList = params.getJobPlot();
        for (int i = 0; i < jobPlotList.size(); i++) {
            JobPlot jobPlot = jobPlotList.get(i);
            if (jobPlot.getJobType() == 101 || jobPlot.getJobType() == 102 || jobPlot.getJobType() == 103) {
                posJobType.put(i, jobPlot.getJobType());
                jobPlot.setJobType(12);
            }
        }
        params.setJobPlot(jobPlotList);

        if (!CollectionUtils.isEmpty(params.getJobPlot())) {
            if (MapUtil.isNotEmpty(posJobType)) {
                posJobType.forEach((k, v) -> {
                    jobPlotList.get(k).setJobType(v);
                });
            }

            // The plot batch is stored as one entity with its original job types.
            JsonEntity entity = new JsonEntity();
            entity.setId(UUID.randomUUID().toString());
            entity.setData(JSONUtil.toJsonStr(params.getJobPlot()));
            entity.setAccessId(AccessID);
            saveReportMsgApi.saveJobPlot(entity);
        }

        return result;
    }

    @PostMapping(value = "/JobImg/{AccessID}/{AccessPwd}", produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    public Result jobImg(@RequestBody @Valid JobImgParams params, BindingResult br,
                         @PathVariable("AccessID") String AccessID, @PathVariable("AccessPwd") String AccessPwd) {
        Result result = new Result();
        result.setResultCode("0");

        if (br.hasErrors()) {
            result.setResultCode("1");
            result.setErrorMsg(br.getAllErrors().toString());
            return result;
        }

        if (!userValid(AccessID, AccessPwd)) {
            result.setResultCode("1");
            result.setErrorMsg("帐号密码错误");
            return result;
        }

        // nothing to store
        if (CollectionUtils.isEmpty(params.getJobImg())) {
            // An empty or missing list succeeds with nothing stored.
            return result;
        }

        // Image uploads are capped at 50 items per call.
        if (params.getJobImg().size() > 50) {
            result.setResultCode("1");
            result.setErrorMsg("一次最多上传50条");
            return result;
        }

        // 特殊处理：同一did可能已被其他接入方使用，此时加前缀保证不重复
        String vmeId = params.getJobImg().get(0).getVMEID();
        if (isExistDid(AccessID, vmeId, false)) {
            vmeId = "huida_" + vmeId;
            for (JobImg img : params.getJobImg()) {
                img.setVMEID(vmeId);
            }
        }

        if (!CollectionUtils.isEmpty(params.getJobImg())) {
            // The image batch is stored as one entity without any job-type handling.
            JsonEntity entity = new JsonEntity();
            entity.setId(UUID.randomUUID().toString());
            entity.setData(JSONUtil.toJsonStr(params.getJobImg()));
            entity.setAccessId(AccessID);
            saveReportMsgApi.saveJobImg(entity);
        }

        return result;
    }

    @PostMapping(value = "/getJobList/{AccessID}/{AccessPwd}",
            produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    public Result getJobList(@RequestBody @Valid JobListParams params, BindingResult br,
                                             @PathVariable("AccessID") String AccessID,
                                             @PathVariable("AccessPwd") String AccessPwd) {

        Result result = new Result();
        result.setResultCode("0");

        if (br.hasErrors()) {
            result.setResultCode("1");
            result.setErrorMsg(br.getAllErrors().toString());
            return result;
        }

        if (!userValid(AccessID, AccessPwd)) {
            result.setResultCode("1");
            result.setErrorMsg("帐号密码错误");
            return result;
        }

        // At least one of JobDate, JobStartTime or JobEndTime must be given. When only one of
        // start and end is given, the order and span checks below are skipped.
        if (StrUtil.isBlank(params.getJobDate()) && StrUtil.isBlank(params.getJobStartTime()) && StrUtil.isBlank(params.getJobEndTime())) {
            result.setResultCode("1");
            result.setErrorMsg("查询日期与作业开始时间作业结束时间不能同时为空");
            return result;
        }

        if (StrUtil.isNotBlank(params.getJobStartTime()) && StrUtil.isNotBlank(params.getJobEndTime())) {

            // DateUtil.parse detects the date format itself, so both times only need a format
            // Hutool recognises.
            if (DateUtil.parse(params.getJobStartTime()).isAfter(DateUtil.parse(params.getJobEndTime()))) {
                result.setResultCode("1");
                result.setErrorMsg("开始时间不能大于结束时间");
                return result;
            }
        }

        if (StrUtil.isNotBlank(params.getJobStartTime()) && StrUtil.isNotBlank(params.getJobEndTime())) {
            // With isReset false, the span counts whole 24-hour periods. A gap of 365 days and 23
            // hours counts as 365 and passes, while 366 full days fails.
            if (DateUtil.betweenDay(DateUtil.parse(params.getJobStartTime()), DateUtil.parse(params.getJobEndTime()), false) > 365) {
                result.setResultCode("1");
                result.setErrorMsg("时间范围不能超过365天");
                return result;
            }
        }

        // 特殊处理：同一did可能已被其他接入方使用，此时加前缀保证不重复
        List<String> vmeIds = params.getVMEIDS();
        // Each ID is checked on its own and replaced in place, so the service queries the prefixed
        // IDs.
        for (int i = 0; i < vmeIds.size(); i++) {
            String vmeId = vmeIds.get(i);
            if (isExistDid(AccessID, vmeId, false)) {
                vmeIds.set(i, "huida_" + vmeId);
            }
        }

        List<FarmWork> farmList = farmWorkService.getJobListByDidsAndJobDate(params);
        // Rows are grouped by did into a HashMap, so the device order in the reply is not fixed.
        // For example, three rows for A and one for B give two entries.
        Map<String, List<FarmWork>> collect = farmList.stream().collect(Collectors.groupingBy(FarmWork::getDid));

        List<Map<String, Object>> resultList = new ArrayList<>();
        for (Map.Entry<String, List<FarmWork>> entry : collect.entrySet()) {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("VMEID", entry.getKey());
            resultMap.put("JobList", entry.getValue());
            resultList.add(resultMap);
        }
        result.setData(resultList);

        return result;

    }

    @PostMapping(value = "/getJobStatInfo/{AccessID}/{AccessPwd}",
            produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    public Result getJobStatInfo(@RequestBody @Valid JobStatInfoParams params, BindingResult br,
                                 @PathVariable("AccessID") String AccessID,
                                 @PathVariable("AccessPwd") String AccessPwd) {

        Result result = new Result();
        result.setResultCode("0");

        if (br.hasErrors()) {
            result.setResultCode("1");
            result.setErrorMsg(br.getAllErrors().toString());
            return result;
        }

        if (!userValid(AccessID, AccessPwd)) {
            result.setResultCode("1");
            result.setErrorMsg("帐号密码错误");
            return result;
        }

        if (StrUtil.isBlank(params.getJobDate()) && StrUtil.isBlank(params.getJobStartTime()) && StrUtil.isBlank(params.getJobEndTime())) {
            result.setResultCode("1");
            result.setErrorMsg("查询日期与作业开始时间作业结束时间不能同时为空");
            return result;
        }

        if (StrUtil.isNotBlank(params.getJobStartTime()) && StrUtil.isNotBlank(params.getJobEndTime())) {

            if (DateUtil.parse(params.getJobStartTime()).isAfter(DateUtil.parse(params.getJobEndTime()))) {
                result.setResultCode("1");
                result.setErrorMsg("开始时间不能大于结束时间");
                return result;
            }
        }

        if (StrUtil.isNotBlank(params.getJobStartTime()) && StrUtil.isNotBlank(params.getJobEndTime())) {
            if (DateUtil.betweenDay(DateUtil.parse(params.getJobStartTime()), DateUtil.parse(params.getJobEndTime()), false) > 365) {
                result.setResultCode("1");
                result.setErrorMsg("时间范围不能超过365天");
                return result;
            }
        }

        // 特殊处理：同一did可能已被其他接入方使用，此时加前缀保证不重复
        String vmeId = params.getVMEID();
        if (isExistDid(AccessID, vmeId, false)) {
            params.setVMEID("huida_" + vmeId);
        }

        // The service's "did" value, not the request's, drives the trace and image counts below.
        Map<String, Object> map = farmWorkService.getJobStatByDidsAndTime(params);

        Map<String, Object> resultMap = new HashMap<>();
        String did = (String) map.get("did");
        resultMap.put("VMEID", did);
        resultMap.put("jobNum", map.get("jobNum"));
        resultMap.put("jobPlotNum", map.get("jobPlotNum"));
        resultMap.put("jobAreaCount", map.get("sumArea"));

        // Builds compact row-key bounds: a JobDate in yyyy-MM-dd becomes yyyyMMdd followed by
        // "000000" and "235959". When start and end are both given, they override it in
        // yyyyMMddHHmmss form.
        String jobStartTime = "";
        String jobEndTime = "";
        if (StrUtil.isNotBlank(params.getJobDate())) {
            jobStartTime = DateTime.of(params.getJobDate(), "yyyy-MM-dd").toString("yyyyMMdd") + "000000";
            jobEndTime = DateTime.of(params.getJobDate(), "yyyy-MM-dd").toString("yyyyMMdd") + "235959";
        }
        if (StrUtil.isNotBlank(params.getJobStartTime()) && StrUtil.isNotBlank(params.getJobEndTime())) {
            jobStartTime = DateTime.of(params.getJobStartTime(), "yyyy-MM-dd HH:mm:ss").toString("yyyyMMddHHmmss");
            jobEndTime = DateTime.of(params.getJobEndTime(), "yyyy-MM-dd HH:mm:ss").toString("yyyyMMddHHmmss");
        }

        // Uses the same rule as the bounds: start and end, when both present, replace the
        // whole-day JobDate range; with neither, the count stays 0.
        int traceCount = 0;
        if (StrUtil.isNotBlank(params.getJobDate())) {
            traceCount = traceUtil.getTraceCount(did, params.getJobDate() + " 00:00:00", params.getJobDate() + " 23:59:59");
        }
        if (StrUtil.isNotBlank(params.getJobStartTime()) && StrUtil.isNotBlank(params.getJobEndTime())) {
            traceCount = traceUtil.getTraceCount(did, params.getJobStartTime(), params.getJobEndTime());
        }
        resultMap.put("jobTraceNum", traceCount);

        long imgCount = 0;
        // Row keys are the reversed did plus "_" plus the compact time; for example, did "AB12"
        // scans from "21BA_<start>" to "21BA_<end>". A did containing a single quote skips the
        // query and reports 0 images.
        if (!StrUtil.contains(did, '\'')) {
            String imgSql = StrUtil.format("select uploadTime from image#f where startRowKey='{}_{}' and stopRowKey='{}_{}'",
                    StrUtil.reverse(did), jobStartTime,
                    StrUtil.reverse(did), jobEndTime);
            imgCount = hbaseTool.count(imgSql);
        }

        resultMap.put("jobImgNum", imgCount);

        result.setData(resultMap);
        return result;
    }

    @PostMapping(value = "/getAreaStatInfo/{AccessID}/{AccessPwd}",
            produces = APPLICATION_JSON_VALUE, consumes = APPLICATION_JSON_VALUE)
    public Result getAreaStatInfo(@RequestBody @Valid AreaStatInfoParams params, BindingResult br,
                                @PathVariable("AccessID") String AccessID,
                                @PathVariable("AccessPwd") String AccessPwd) {

        Result result = new Result();
        result.setResultCode("0");

        if (br.hasErrors()) {
            result.setResultCode("1");
            result.setErrorMsg(br.getAllErrors().toString());
            return result;
        }

        if (!userValid(AccessID, AccessPwd)) {
            result.setResultCode("1");
            result.setErrorMsg("帐号密码错误");
            return result;
        }

        // Goes through every county the service returns. A county is left out of the result when
        // it has no terminals or no job rows with a mapped type.
        List<CountyInfo> countyInfoList = farmWorkService.selectAllCounty();

        List<Map<String, Object>> resList = new ArrayList<>();

        for (CountyInfo countyInfo : countyInfoList) {
            List<JobTypeOrArea> resJobTypeOrAreaList = new ArrayList<>();
            // A missing manufacturer ID fills the URL template with an empty string instead of
            // "null".
            String manufacturerId = params.getManufacturerId() == null ? "" : params.getManufacturerId();
            List<String> didList = Constants.getTerminalByOrg(StrUtil.format(njGetTerminalByOrg,
                    countyInfo.getCountyId(), manufacturerId));

            if (CollUtil.isNotEmpty(didList)) {

                // Reads the job type and area rows of all the county's terminals within the
                // requested time range.
                List<JobTypeOrArea> jobTypeOrAreaList = farmWorkService.getJobTypeOrArea(didList,
                        params.getJobStartTime(), params.getJobEndTime());

                Map<String, BigDecimal> countAreaMap = new HashMap<>();
                for (JobTypeOrArea jobTypeOrArea : jobTypeOrAreaList) {
                    // The Redis jobtype hash is read again for each row. It maps the row's type to
                    // a key of Constants.jobTypeMap, and rows unmapped at either step are dropped.
                    Map<Object, Object> jobTypeMap = stringRedisTemplateExt.opsForHash().entries("nrmv:hunan:jobtype");
                    Object jobType = jobTypeMap.get(jobTypeOrArea.getJobType());
                    if (jobType != null && Constants.jobTypeMap.get(String.valueOf(jobType)) != null) {
                        String jobTypeStr = Constants.jobTypeMap.get(String.valueOf(jobType));
                        BigDecimal area = countAreaMap.getOrDefault(jobTypeStr, new BigDecimal(0));
                        // Sums as BigDecimal built from the value's string form, so adding 0.1 and
                        // 0.2 gives exactly 0.3.
                        area = area.add(new BigDecimal(String.valueOf(jobTypeOrArea.getJobArea())));
                        countAreaMap.put(jobTypeStr, area);
                    }
                }

                // Once any type was mapped, the county is listed, even if every total is zero and
                // jobAreaInfo ends up empty.
                if (CollUtil.isNotEmpty(countAreaMap)) {
                    for (Map.Entry<String, BigDecimal> entry : countAreaMap.entrySet()) {
                        // Job types whose total area is zero are left out of the list.
                        if(entry.getValue().doubleValue() == 0) {
                            continue;
                        }
                        JobTypeOrArea jobTypeOrArea = new JobTypeOrArea();
                        jobTypeOrArea.setJobType(entry.getKey());
                        jobTypeOrArea.setJobArea(entry.getValue().doubleValue());
                        resJobTypeOrAreaList.add(jobTypeOrArea);
                    }

                    Map<String, Object> map = new HashMap<>();
                    map.put("countyName", countyInfo.getCountyName());
                    map.put("jobAreaInfo", resJobTypeOrAreaList);
                    resList.add(map);
                }
            }
        }

        result.setData(resList);
        return result;
    }

    /**
     * 全部注册
     * @return
     */
    @PostMapping(value = "/regAllVME")
    public String regAllVME() {
        // The local variable hides the field. It holds the template already filled with "RegVME"
        // and the credentials, so the later StrUtil.format calls receive no arguments.
        String hnUrl = StrUtil.format(this.hnUrl, "RegVME", hnAccessID, hnAccessPwd);
        // Re-sends every stored registration straight to the province, without Constants.sendMsg.
        // It renames the county "宁乡县" to "宁乡市" and applies the same blank-town retry as regVME.
        List<JsonEntity> list = saveReportMsgApi.getAllVme();
        list.forEach(v -> {
            VMEINFO2 v2 = gson.fromJson(v.getData(), new TypeToken<VMEINFO2>() {
            }.getType());
            if(v2.getCountyName().equals("宁乡县")){
                v2.setCountyName("宁乡市");
            }
            Map<String, VMEINFO2> regMap = new HashMap<>();
            regMap.put("VMEINFO", v2);
            HttpResponse response = HttpRequest.post(StrUtil.format(hnUrl))
                    .body(JSONUtil.toJsonStr(regMap))
                    .execute();

            String body = response.body();
            if(body.contains("区划从属关系错误")){
                v2.setTownName("");
                regMap.put("VMEINFO", v2);
                response = HttpRequest.post(StrUtil.format(hnUrl))
                        .body(JSONUtil.toJsonStr(regMap))
                        .execute();
                body = response.body();
            }
            // Results are only printed, and the endpoint always returns an empty string.
            System.out.println("注册结果:" + body + "---" + JSONUtil.toJsonStr(regMap));
            response.close();
        });

        return "";
    }


    /**
     * 按did统计作业面积，并打印重复作业
     * @return
     */
    @PostMapping(value = "/getAllTransferByDid")
    public Map<String, Double> getAllTransferByDid(String did) {

        // A local Gson that hides the shared field; it is used only within this call.
        Gson gson = new Gson();
        // 统计作业面积
        Map<String, Double> mileageMap = new HashMap<>();
        Map<String, String> repeat = new HashMap<>();

        // The did is wrapped as "%did%", so any stored job batch whose data contains that text is
        // returned, including batches that hold other devices.
        List<JsonEntity> allTransferByDid = saveReportMsgApi.getAllTransferByDid("%" + did + "%");
        allTransferByDid.forEach(jsonEntity -> {
            String data = jsonEntity.getData();
            List<VehicleJob> list = gson.fromJson(data, new TypeToken<List<VehicleJob>>() {
            }.getType());

            list.forEach(vehicleJob -> {
                // Adds up area per VMEID over all batches, duplicates included. For example, two
                // batches each with A at end time T and area 2.5 give 5.0 and print one duplicate
                // line.
                mileageMap.put(vehicleJob.getVMEID(), mileageMap.getOrDefault(vehicleJob.getVMEID(), 0.0) + vehicleJob.getJobArea());
                if (repeat.containsKey(vehicleJob.getVMEID() + "_" + vehicleJob.getJobEndTime())) {
                    System.out.println("重复作业：" + vehicleJob.getVMEID() + "_" + vehicleJob.getJobEndTime());
                } else {
                    // The first occurrence of each VMEID and end-time pair is kept, and later ones
                    // are only reported.
                    repeat.put(vehicleJob.getVMEID() + "_" + vehicleJob.getJobEndTime(), JSONUtil.toJsonStr(vehicleJob));
                }

            });
        });

        log.info("数据总数：{}", allTransferByDid.size());
        return mileageMap;
    }

    /**
     * True only when the access ID is a key of Constants.userMap and its stored password equals
     * the given one exactly.
     */
    public boolean userValid(String accessid, String accesspwd) {
        if (Constants.userMap.containsKey(accessid) && Constants.userMap.get(accessid).equals(accesspwd)) {
            return true;
        }
        return false;
    }

    /**
     * Applies only to the "huida" account; any other access ID always gets false, so its IDs are
     * never prefixed.
     */
    private boolean isExistDid(String accessID, String orgVMEID, boolean isSelectDB) {

        if (StrUtil.equals(accessID, "huida")) {
            // A Redis set hit returns true at once and needs no DB query.
            Boolean member = stringRedisTemplateExt.opsForSet().isMember("nrmv:hunan:repeat", orgVMEID);
            if (member != null && member) {
                return true;
            }

            // Only regVME passes true. A positive DB count is cached in the Redis set, so later
            // calls with isSelectDB false also prefix this ID.
            if (isSelectDB) {
                int count = farmWorkService.countJobTypeByDid(orgVMEID, 5, 1);
                if (count > 0) {
                    stringRedisTemplateExt.opsForSet().add("nrmv:hunan:repeat", orgVMEID);
                    return true;
                }
            }
        }
        return false;
    }
}
