/*
 * Drives the running app end to end through MockMvc, posting JSON to the /bcld endpoints the way
 * the province's senders do. It then checks what lands in MySQL, in Redis and among the outbound
 * HTTP requests the test services record. The methods run in @Order sequence and share one device
 * id, so each step depends on the ones before: the accounts load, the device registers, its owner
 * changes, then positions, plots, images and jobs arrive and are finally listed and summed. Before
 * any request, @BeforeAll loads the schema, TDengine and the Redis seed and inserts one farm_work
 * row for the device.
 */
package com.zenvero.tech.hn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.zenvero.tech.hn.scheduling.Scheduling;
import com.zenvero.tech.hn.util.Constants;
import com.zenvero.tech.test.Jobs;
import com.zenvero.tech.test.Services;

import java.nio.charset.StandardCharsets;
import java.sql.DriverManager;
import java.sql.Statement;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.servlet.MockMvc;

import uml.tech.bigdata.sdkredis.RedisSDK;

/** The running app, called as the province's data senders do, in the order a device's data comes. */
@SpringBootTest
@AutoConfigureMockMvc
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class HnApplicationTest {

    /**
     * Millis modulo ten billion keep the id short and new on each run; for example, 1620612345678
     * % 10000000000 = 612345678 gives HN612345678.
     */
    static final String DID = "HN" + System.currentTimeMillis() % 10_000_000_000L;
    /**
     * Appended to an endpoint name as its account and password path segments; the order-1 test
     * swaps the second segment for a wrong one.
     */
    static final String ACCOUNT = "/hunan/hunan123";

    @Autowired
    MockMvc mvc;
    @Autowired
    Scheduling scheduling;

    @BeforeAll
    static void data() throws Exception {
        Services.loadSchema();
        Services.loadTdengine();
        try (var connection = DriverManager.getConnection(Services.MYSQL + "farm", "root", "");
             Statement statement = connection.createStatement()) {
            // Seeds one farm_work row whose id and did are both the device id, on the same day and
            // with the same times that the later job messages use.
            statement.execute("insert into farm_work (id, did, jobStartTime, jobEndTime, jobArea, jobType, jobEquipment) values ('"
                    + DID + "', '" + DID + "', '2021-05-10 08:00:00', '2021-05-10 10:00:00', 2.5, '2', '3')");
        }
        Services.loadRedisSeed();
    }

    /**
     * Posts the body as JSON to /bcld/ plus the path, reads the answer as UTF-8 so that Chinese
     * error texts compare equal, and parses it.
     */
    JSONObject call(String path, String body) throws Exception {
        String answer = mvc.perform(post("/bcld/" + path).contentType(MediaType.APPLICATION_JSON).content(body))
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8);
        return JSONObject.parseObject(answer);
    }

    /**
     * Registration body for the device. Only OwnerName varies, so a different owner in the order-4
     * test is a change and a repeat is not. An empty owner is what the order-1 test uses to fail
     * validation.
     */
    static String vmeInfo(String ownerName) {
        return "{\"VMEINFO\":{\"VMEModel\":\"T1\",\"OrgVMEID\":\"" + DID + "\",\"AmNo\":\"湘A12345\",\"AmType\":\"10\","
                + "\"VehicleNum\":\"M1\",\"ProName\":\"湖南省\",\"CItyName\":\"长沙市\",\"CountyName\":\"宁乡市\",\"TownName\":\"城郊街道\","
                + "\"VillName\":\"合作社一\",\"OwnerName\":\"" + ownerName + "\",\"OwnerTelNum\":\"13800000000\",\"orgName\":\"厂家一\"}}";
    }

    /**
     * Contents of the bigdata rows that mention DID; their count tells how many of this run's
     * messages were stored in a table.
     */
    static List<String> rows(String table) throws Exception {
        return Services.rows("select content from bigdata." + table + " where content like ?", "%" + DID + "%").stream()
                .map(row -> String.valueOf(row.get("content"))).collect(java.util.stream.Collectors.toList());
    }

    @Test
    @Order(1)
    void theAccountsAreLoadedAndAWrongPasswordOrAnEmptyFieldIsRefused() throws Exception {
        // the scheduled user sync and the runner ran at start
        Jobs.await(Duration.ofSeconds(30), () -> Constants.userMap.containsKey("hunan"));
        // Checks only that some terminal request went out at start, not what it asked for.
        assertTrue(!Services.httpRequests("/nj/terminalInfo").isEmpty(), "the runner asked the nj platform for its terminals");
        // The body is valid here, so the refusal can only come from the wrong password segment.
        assertEquals("帐号密码错误", call("RegVME/hunan/wrong", vmeInfo("张三")).getString("errorMsg"));
        // With the right account, an empty OwnerName gives resultCode 1 and a message naming the
        // field.
        JSONObject invalid = call("RegVME" + ACCOUNT, vmeInfo(""));
        assertEquals("1", invalid.getString("resultCode"));
        assertTrue(invalid.getString("errorMsg").contains("OwnerName"), invalid.toJSONString());
    }

    @Test
    @Order(2)
    void aDeviceIsRegisteredWithTheProvinceAndTheNjPlatform() throws Exception {
        // Exactly one stored registration row mentions DID, which holds because DID is new on each
        // run.
        assertEquals("0", call("RegVME" + ACCOUNT, vmeInfo("张三")).getString("resultCode"));
        assertEquals(1, rows("t_reg_vme").size());
        // The registration is forwarded both to the province endpoint and to the nj register
        // endpoint, and the nj body must also carry the type text named in the assertion.
        assertTrue(Services.httpRequests("/hn/RegVME/zenvero/zenvero123").stream().anyMatch(body -> body.contains(DID)));
        assertTrue(Services.httpRequests("/nj/register").stream().anyMatch(body -> body.contains(DID) && body.contains("拖拉机")));
        // Registration also adds the device to the in-memory Constants.dids set, which the next
        // test empties and then refills.
        assertTrue(Constants.dids.contains(DID));
    }

    @Test
    @Order(3)
    void theRegisteredDevicesAreSynced() throws Exception {
        // Removing DID first means only the sync can put it back; reflection runs the method at
        // once instead of waiting for its schedule.
        Constants.dids.remove(DID);
        ReflectionTestUtils.invokeMethod(scheduling, "syncVehicleInfo");
        assertTrue(Constants.dids.contains(DID));
    }

    @Test
    @Order(4)
    void aChangedOwnerIsSentToTheNjPlatformAndKept() throws Exception {
        // A new owner is accepted, forwarded to nj editInfo, stored once in t_reg_edit and marked
        // "0" under DID in the nrmv:hunan:regedit hash.
        assertEquals("0", call("RegEdit" + ACCOUNT, vmeInfo("李四")).getString("resultCode"));
        assertTrue(Services.httpRequests("/nj/editInfo").stream().anyMatch(body -> body.contains(DID) && body.contains("李四")));
        assertEquals(1, Services.rows("select * from bigdata.t_reg_edit where did = ?", DID).size());
        assertEquals("0", new RedisSDK().cluster("127.0.0.1:7000").opsForHash().get("nrmv:hunan:regedit", DID));
        // the same again changes nothing
        assertEquals("该设备注册信息未变化，请检查后重试", call("RegEdit" + ACCOUNT, vmeInfo("李四")).getString("errorMsg"));
    }

    @Test
    @Order(5)
    void positionsTracksPlotsAndImagesAreKeptAndPositionsSentOn() throws Exception {
        // One point shared by the position and trace bodies; the position body adds WorkDeep, the
        // trace body sends the point as it is.
        String point = "\"VMEID\":\"" + DID + "\",\"Lon\":\"112.5\",\"Lat\":\"28.2\",\"PTime\":\"2021-05-10 09:00:00\",\"Elevation\":50.0,"
                + "\"Speed\":5.0,\"Course\":90.0,\"IsWork\":1,\"JobType\":101,\"JobWidth\":3";
        // A list of one position gives one stored row.
        assertEquals("0", call("VehiclePos" + ACCOUNT, "{\"VehiclePos\":[{" + point + ",\"WorkDeep\":20}]}").getString("resultCode"));
        assertEquals(1, rows("t_vehicle_pos").size());
        // sent on with the fertilising types as 12, kept as they came
        assertTrue(Services.httpRequests("/hn/VehiclePos/zenvero/zenvero123").stream()
                .anyMatch(body -> body.contains(DID) && body.contains("\"JobType\":12")));
        assertTrue(rows("t_vehicle_pos").get(0).contains("\"JobType\":101"));
        assertEquals("0", call("VehicleTrace" + ACCOUNT, "{\"VehicleTrace\":[{" + point + "}]}").getString("resultCode"));
        assertEquals(1, rows("t_vehicle_trace").size());
        String plot = "{\"JobPlot\":[{\"VMEID\":\"" + DID + "\",\"JobDate\":\"2021-05-10\",\"PlotArea\":2.5,\"JobType\":2,\"WorkProv\":\"湖南省\","
                + "\"WorkCity\":\"长沙市\",\"WorkCounty\":\"宁乡市\",\"WorkTown\":\"城郊街道\",\"WorkPlace\":\"一组\",\"PlotBoundry\":\"112.5,28.2;112.6,28.3\","
                + "\"JobStartTime\":\"2021-05-10 08:00:00\",\"JobEndTime\":\"2021-05-10 10:00:00\"}]}";
        assertEquals("0", call("JobPlot" + ACCOUNT, plot).getString("resultCode"));
        assertEquals(1, rows("t_job_plot").size());
        assertEquals("0", call("JobImg" + ACCOUNT, "{\"JobImg\":[{\"VMEID\":\"" + DID
                + "\",\"PTime\":\"2021-05-10 09:00:00\",\"ImgLen\":4,\"ImgCtx\":\"AAEC\"}]}").getString("resultCode"));
        assertEquals(1, rows("t_job_img").size());
        // an empty list stores nothing
        assertEquals("0", call("JobImg" + ACCOUNT, "{\"JobImg\":[]}").getString("resultCode"));
        assertEquals(1, rows("t_job_img").size());
    }

    @Test
    @Order(6)
    void jobsOfARegisteredDeviceAreKeptAndMarkedForTheDay() throws Exception {
        // The job reuses the seeded day and times; its type 5 and end time 10:00:00 are what the
        // order-7 job list is expected to return.
        String job = "{\"VehicleJob\":[{\"VMEID\":\"" + DID + "\",\"JobDate\":\"2021-05-10\",\"JobType\":5,\"JobArea\":2.5,\"JobHour\":2.0,"
                + "\"JobWidth\":3,\"WorkDist\":1000.0,\"JobAreaNG\":0.0,\"JobStartTime\":\"2021-05-10 08:00:00\",\"JobEndTime\":\"2021-05-10 10:00:00\"}]}";
        assertEquals("0", call("VehicleJob" + ACCOUNT, job).getString("resultCode"));
        assertEquals(1, rows("t_vehicle_job").size());
        // The Redis key carries today's date as yyyyMMdd, not the job's date, while the field
        // pairs DID with the job date.
        String day = java.time.LocalDate.now().format(java.time.format.DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals("0", new RedisSDK().cluster("127.0.0.1:7000").opsForHash().get("nrmv:hunan:thrid:workinfo:" + day, DID + "_2021-05-10"));
        // This endpoint takes did as a form parameter, not JSON, and answers with a bare map from
        // device to area.
        assertEquals("{\"" + DID + "\":2.5}", mvc.perform(post("/bcld/getAllTransferByDid").param("did", DID))
                .andReturn().getResponse().getContentAsString());
        // a device not registered is refused
        assertEquals(DID + "X未注册", call("VehicleJob" + ACCOUNT, job.replace(DID, DID + "X")).getString("errorMsg"));
    }

    @Test
    @Order(7)
    void theJobsAreListedCountedAndSummedByCounty() throws Exception {
        // The first job of the first group is compared with what the VehicleJob test sent.
        JSONArray list = call("getJobList" + ACCOUNT, "{\"VMEIDS\":[\"" + DID + "\"],\"JobDate\":\"2021-05-10\"}").getJSONArray("data");
        JSONObject job = list.getJSONObject(0).getJSONArray("JobList").getJSONObject(0);
        assertEquals(List.of(DID, "5", "2021-05-10 10:00:00"), List.of(job.getString("did"), job.getString("jobType"), job.getString("jobEndTime")));
        // getIntValue and getDoubleValue turn a missing key into 0, so the zero counts would also
        // pass if those keys were absent.
        JSONObject stat = call("getJobStatInfo" + ACCOUNT, "{\"VMEIDS\":[\"" + DID + "\"],\"VMEID\":\"" + DID
                + "\",\"JobStartTime\":\"2021-05-10 00:00:00\",\"JobEndTime\":\"2021-05-10 23:59:59\"}").getJSONObject("data");
        assertEquals(List.of(1, 2.5, 0, 0), List.of(stat.getIntValue("jobNum"), stat.getDoubleValue("jobAreaCount"),
                stat.getIntValue("jobTraceNum"), stat.getIntValue("jobImgNum")));
        // Without ManufacturerId every manufacturer's devices are summed, so the county is looked
        // up by name among all returned counties.
        JSONArray counties = call("getAreaStatInfo" + ACCOUNT, "{\"JobStartTime\":\"2021-05-10 00:00:00\",\"JobEndTime\":\"2021-05-10 23:59:59\"}")
                .getJSONArray("data");
        JSONObject ningxiang = counties.stream().map(JSONObject.class::cast).filter(c -> "宁乡市".equals(c.getString("countyName")))
                .findFirst().orElseThrow();
        JSONObject area = ningxiang.getJSONArray("jobAreaInfo").getJSONObject(0);
        assertEquals("翻地作业", area.getString("jobType"));
        // At least, not equal, because rows of earlier runs for the same county and day remain in
        // the table and add to the sum.
        assertTrue(area.getDoubleValue("jobArea") >= 2.5, ningxiang.toJSONString());
    }

    @Test
    @Order(8)
    void theRegistrationsAreSentToTheProvinceAgain() throws Exception {
        // Counts the province registration requests for DID before and after; regAllVME must send
        // exactly one more for this device.
        long before = Services.httpRequests("/hn/RegVME/zenvero/zenvero123").stream().filter(body -> body.contains(DID)).count();
        mvc.perform(post("/bcld/regAllVME"));
        assertEquals(before + 1, Services.httpRequests("/hn/RegVME/zenvero/zenvero123").stream().filter(body -> body.contains(DID)).count());
        // The test endpoint takes the VMEINFO fields flat, with the wrapper key and final brace
        // stripped, and answers with the fixed errorMsg checked here.
        assertEquals("ooooooo", call("test", vmeInfo("张三").replace("{\"VMEINFO\":", "").replaceAll("}$", "")).getString("errorMsg"));
    }
}
