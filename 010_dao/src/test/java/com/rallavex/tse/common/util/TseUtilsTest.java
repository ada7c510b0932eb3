package com.rallavex.tse.common.util;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.tse.common.dao.mapper.TseMapper;
import com.rallavex.tse.common.util.DateFormatUtil.Format;
import com.rallavex.tse.common.util.exception.RallavexException;
import com.rallavex.tse.common.util.exception.TseErrorCode;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * Rules of the tse utils that the facade, the complement run and the batch insert rest on.
 */
class TseUtilsTest {

    private static Date date(int y, int mo, int d, int h, int mi, int s, int ms) {
        return Date.from(LocalDateTime.of(y, mo, d, h, mi, s, ms * 1_000_000).atZone(ZoneId.systemDefault()).toInstant());
    }

    @Test
    void insertBatchSplitsIntoPagesOfThousand() {
        List<Integer> pageSizes = new ArrayList<>();
        TseMapper<Integer> mapper = page -> {
            pageSizes.add(page.size());
            return page.size();
        };
        List<Integer> rows = IntStream.range(0, 2500).boxed().collect(Collectors.toList());
        assertEquals(2500, mapper.insertBatch(rows));
        assertEquals(Arrays.asList(1000, 1000, 500), pageSizes);

        assertEquals(0, mapper.insertBatch(Collections.emptyList()));
        assertEquals(0, mapper.insertBatch(null));
        assertEquals(Arrays.asList(1000, 1000, 500), pageSizes);
    }

    /**
     * Biz-time strings are written, sorted as strings and parsed back with YYYYMMDD_HHMMSS_3.
     */
    @Test
    void bizTimeFormatRoundTripsAndSortsAsTime() {
        Date early = date(2024, 1, 2, 3, 4, 5, 6);
        Date late = date(2024, 11, 20, 13, 0, 0, 0);
        String earlyText = Format.YYYYMMDD_HHMMSS_3.format(early);
        String lateText = Format.YYYYMMDD_HHMMSS_3.format(late);

        assertEquals("2024-01-02 03:04:05.006", earlyText);
        assertEquals(early, DateFormatUtil.parseDate(Format.YYYYMMDD_HHMMSS_3, earlyText));
        assertEquals(Arrays.asList(earlyText, lateText),
                Arrays.asList(lateText, earlyText).stream().sorted().collect(Collectors.toList()));
        assertEquals("2024-11-20 13:00:00",
                late.toInstant().atZone(ZoneId.systemDefault()).format(Format.YYYYMMDD_HHMMSS.getFormatter()));
    }

    /**
     * Complement periods are free text: every known layout parses, anything else gives null.
     */
    @Test
    void parseDateTriesEachLayoutAndGivesNullOtherwise() {
        assertEquals(date(2024, 1, 2, 3, 4, 5, 6), DateFormatUtil.parseDate("2024-01-02 03:04:05.006"));
        assertEquals(date(2024, 1, 2, 3, 4, 5, 0), DateFormatUtil.parseDate("2024-01-02 03:04:05"));
        assertEquals(date(2024, 1, 2, 0, 0, 0, 0), DateFormatUtil.parseDate("2024-01-02"));
        assertNull(DateFormatUtil.parseDate("2024-02-30"));
        assertNull(DateFormatUtil.parseDate("20240102"));
        assertNull(DateFormatUtil.parseDate((String) null));
        assertNull(DateFormatUtil.parseDate(Format.YYYYMMDD_HHMMSS_3, "2024-01-02 03:04:05"));
    }

    @Test
    void assertThrowsRallavexExceptionWithCodeAndArgs() {
        RallavexException notFound = assertThrows(RallavexException.class,
                () -> Assert.notNull(null, TseErrorCode.TASK_NOT_EXIST, 12L));
        assertEquals(TseErrorCode.TASK_NOT_EXIST.getCode(), notFound.getErrorCode());
        assertEquals("任务不存在: 12", notFound.getMessage());

        RallavexException noArgs = assertThrows(RallavexException.class,
                () -> Assert.isTrue(false, TseErrorCode.TASK_CREAT_PARAM_NOT_NULL));
        assertEquals("任务参数不能为空", noArgs.getMessage());

        RallavexException plain = assertThrows(RallavexException.class, () -> Assert.notNull(null, "任务不存在"));
        assertEquals(TseErrorCode.TASK_ERROR.getCode(), plain.getErrorCode());

        assertThrows(RallavexException.class, () -> Assert.isNull("x", TseErrorCode.TASK_EXIST, "g1"));
        assertThrows(RallavexException.class, () -> Assert.notEmpty(Collections.emptyList(), TseErrorCode.TASK_ERROR));
        assertThrows(RallavexException.class, () -> Assert.hasLength("", TseErrorCode.TASK_CREAT_PARAM_NOT_NULL, "cron"));
        assertDoesNotThrow(() -> {
            Assert.notNull("x", TseErrorCode.TASK_NOT_EXIST);
            Assert.isNull(null, TseErrorCode.TASK_EXIST);
            Assert.isTrue(true, TseErrorCode.TASK_ERROR);
            Assert.notEmpty(Collections.singletonList(1), TseErrorCode.TASK_ERROR);
            Assert.hasLength("0 0 * * * ?", TseErrorCode.TASK_CREAT_PARAM_NOT_NULL);
        });
    }

    /**
     * The complement run looks its start and end RP ids up as one deduplicated list, in order.
     */
    @Test
    void unionKeepsFirstOrderAndDropsRepeats() {
        List<String> start = Arrays.asList("rp1", "rp2");
        List<String> end = Arrays.asList("rp2", "rp3");
        assertEquals(Arrays.asList("rp1", "rp2", "rp3"), CollectionUtils.union(new Collection[]{start, end, null}));
        assertEquals(0, CollectionUtils.size(null));
    }
}
