/*
 * Runs once at startup and drives six processing stages in a fixed order: position points, trace,
 * job, plot, image and registration. Each stage is a new processor object built from the injected
 * beans and handed to DealFactory.dealData, and the next stage starts only after that call
 * returns. The injected beans are kept only to build these processors. The same HbaseUtil instance
 * goes to the job, plot and image stages, so those stages share its write buffers.
 */
package com.zenvero.tech.uml.azkaban.hunan.consumer.runner;

import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.deal.DealFactory;
import com.zenvero.tech.uml.azkaban.hunan.consumer.njMapper.NrmvMapper;
import com.zenvero.tech.uml.azkaban.hunan.consumer.process.impl.ImageProcess;
import com.zenvero.tech.uml.azkaban.hunan.consumer.process.impl.JobProcess;
import com.zenvero.tech.uml.azkaban.hunan.consumer.process.impl.PlotProcess;
import com.zenvero.tech.uml.azkaban.hunan.consumer.process.impl.PointProcess;
import com.zenvero.tech.uml.azkaban.hunan.consumer.process.impl.RegisterProcess;
import com.zenvero.tech.uml.azkaban.hunan.consumer.process.impl.TraceProcess;
import com.zenvero.tech.uml.azkaban.hunan.consumer.service.BigDataService;
import com.zenvero.tech.uml.azkaban.hunan.consumer.util.HbaseUtil;
import com.zenvero.tech.uml.azkaban.hunan.consumer.util.KafkaUtil;

import org.springframework.boot.CommandLineRunner;
import org.springframework.stereotype.Component;

/**
 * 依次处理位置、轨迹、作业、地块、图片信息
 */
@Component
public class MyRunner implements CommandLineRunner {
    Log log = LogFactory.get();

    DealFactory dealFactory;
    KafkaUtil kafkaUtil;
    ObjectMapper objectMapper;
    HbaseUtil hbaseUtil;
    NrmvMapper nrmvMapper;
    BigDataService bigDataService;

    public MyRunner(DealFactory dealFactory,
                    KafkaUtil kafkaUtil,
                    ObjectMapper objectMapper,
                    HbaseUtil hbaseUtil,
                    NrmvMapper nrmvMapper,
                    BigDataService bigDataService) {
        this.dealFactory = dealFactory;
        this.kafkaUtil = kafkaUtil;
        this.objectMapper = objectMapper;
        this.hbaseUtil = hbaseUtil;
        this.nrmvMapper = nrmvMapper;
        this.bigDataService = bigDataService;
    }

    @Override
    public void run(String... args) throws Exception {
        log.info("位置数据处理");
        dealFactory.dealData(new PointProcess(kafkaUtil, objectMapper));

        log.info("轨迹信息处理");
        dealFactory.dealData(new TraceProcess(kafkaUtil, objectMapper));

        log.info("作业信息处理");
        dealFactory.dealData(new JobProcess(nrmvMapper, bigDataService, objectMapper, hbaseUtil));

        log.info("地块信息处理");
        dealFactory.dealData(new PlotProcess(nrmvMapper, hbaseUtil, objectMapper));

        log.info("图片信息处理");
        dealFactory.dealData(new ImageProcess(hbaseUtil, objectMapper));
        log.info("注册信息处理");
        // Nothing here flushes HbaseUtil; rows still below its batch size are written by
        // HbaseUtil.saveAll when the Spring context shuts down.
        dealFactory.dealData(new RegisterProcess(objectMapper));

        // Reached only if no stage throws. An exception from any dealData call leaves run before
        // the later stages and this log line.
        log.info("全部处理结束");
    }
}
