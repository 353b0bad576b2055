/*
 * Converts between objects and JSON or XML with Jackson, and turns command-line arguments into a
 * parameter object. parseByOptions builds a commons-cli option for each field of the target type
 * and collects the parsed values into a map. It serializes that map to JSON with objToString and
 * reads it back through parseDefaultZone, so field binding follows Jackson's rules. The two static
 * mappers are shared across calls, while the parse methods build a fresh ObjectMapper each time.
 */
package com.huawei.dli.migration.mc.meta.utils;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;
import com.huawei.dli.migration.mc.meta.dto.DMParamDto;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.reflect.FieldUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * json utils
 *
 */

public class JsonUtils {
    private static final Logger logger = LoggerFactory.getLogger(JsonUtils.class);

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private static final ObjectMapper XML_MAPPER = new XmlMapper();


    static {
        // Unknown XML elements are ignored rather than causing a failure. No root wrapper is
        // written, null fields are omitted, and standard bean naming decides property names.
        XML_MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        XML_MAPPER.configure(SerializationFeature.WRAP_ROOT_VALUE, false);
        XML_MAPPER.setSerializationInclusion(JsonInclude.Include.NON_NULL);
        XML_MAPPER.enable(MapperFeature.USE_STD_BEAN_NAMING);
    }

    public static String objToString(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (Exception e) {
            logger.error("ObjToString error", e);
            return null;
        }
    }

    public static <T> T parseDefaultZone(String json, Class<T> tClass) throws JsonProcessingException {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        ObjectMapper ob = new ObjectMapper();
        // Date values are read in the JVM's default time zone instead of Jackson's UTC default.
        ob.setTimeZone(TimeZone.getDefault());
        return ob.readValue(json, tClass);
    }

    public static <T> T parse(String json, TypeReference<T> type) throws JsonProcessingException {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        return new ObjectMapper().readValue(json, type);
    }


    public static <T extends DMParamDto> T parseByOptions(String[] args, Class<T> dmType) throws Exception {
        if (!ArrayUtils.isEmpty(args) && dmType != null) {
            Options options = new Options();
            // FieldUtils returns inherited fields too. Each field becomes an option whose short
            // and long names are the field name and which takes a value, so a field a is given as
            // -a v.
            Stream.of(FieldUtils.getAllFields(dmType)).forEach(p -> options.addOption(new Option(p.getName(), p.getName(), true, p.getName())));
            return parseByOptions(args, dmType, options);
        }
        return null;
    }


    public static <T extends DMParamDto> T parseByOptions(String[] args, Class<T> dmType, Options options) throws Exception {
        if (!ArrayUtils.isEmpty(args) && dmType != null) {
            // An argument that matches no option makes the parser throw, so only known names get
            // through.
            CommandLine cmd = new DefaultParser().parse(options, args);
            Map<String, Object> paramMap = new HashMap<>();
            Stream.of(cmd.getOptions())
                    .filter(p -> StringUtils.isNotBlank(p.getValue()) || ArrayUtils.isNotEmpty(p.getValues()))
                    .forEach(p -> paramMap.put(p.getLongOpt(), StringUtils.isNotBlank(p.getValue()) ? p.getValue() : p.getValues()));
            return parseDefaultZone(objToString(paramMap), dmType);
        }
        return null;
    }

    public static <T> T xmlToObject(String path, Class<T> clazz) throws IOException {
        return XML_MAPPER.readValue(new File(path), clazz);
    }

    public static <T> T xmlToObject(InputStream in, Class<T> clazz) throws IOException {
        return XML_MAPPER.readValue(in, clazz);
    }

    private JsonUtils() {
    }

}
