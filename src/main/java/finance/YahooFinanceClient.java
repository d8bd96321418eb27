/*
 * Fetches stock data from RapidAPI-hosted finance endpoints over HttpURLConnection and turns the
 * streamed JSON into the app's model objects. Each public fetch method opens one connection and
 * walks the body with a JsonReader, entering only the keys it knows and skipping the rest. Most of
 * them then write into the shared ApiResponse from MyApplication.getAppData(); fetchQuotes returns
 * a plain list, and fetchDefaultIndices builds a new ApiResponse. Statement fetchers collect one
 * model per period and pass the first four to a builder that flattens them into label rows, each
 * value holding one '|'-terminated cell per period. fetchKeyStatistics passes its KeyStatistics to
 * a builder that groups label/value rows under the keys "V", "F" and "T". Network and parse errors
 * are logged and not rethrown, so callers get back whatever was parsed before the failure.
 */
package finance;

import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.telderix.mobile.hke.MyApplication;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import model.ApiResponse;
import model.BalanceSheet;
import model.CashFlow;
import model.FinancialStatement;
import model.IncomeStatement;
import model.KeyStatistics;
import model.Officer;
import model.Quote;

public class YahooFinanceClient {
    /**
     * Log tag for every Log call in this class, set to the fully qualified class name.
     */
    private final static String TAG = YahooFinanceClient.class.getName();
    private final static SimpleDateFormat dateFormat=new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
    private  final static SimpleDateFormat hongKongDateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");

    static {
        // Only hongKongDateFormat gets the "Hongkong" zone ID. dateFormat has the same pattern but
        // formats in the device's default time zone.
        hongKongDateFormat.setTimeZone(TimeZone.getTimeZone("Hongkong"));
    }
    /**
     * Reads yearly or quarterly balance sheet periods for one symbol and stores four columns of
     * rows in response.stock.statements. The object from MyApplication.getAppData() is modified in
     * place and returned, not copied.
     */
    public static ApiResponse fetchBalanceSheet(String symbol, String type) {
        // Taken before the request, so the same shared object is returned even when the request
        // fails. Only response.stock.statements is written below, so fields left by earlier
        // fetches stay as they were.
        ApiResponse response = MyApplication.getAppData();
        BalanceSheet bs = null;
        // Collects every period parsed so far. Because it lives outside the try, periods read
        // before an exception are kept, and four or more of them still produce rows.
        List<BalanceSheet> bss = new ArrayList<>();
        HttpURLConnection conn = null;
        try {
            // The symbol is URL-encoded as UTF-8, so a '^' in an index symbol goes out as %5E, for
            // example "^AXJO" becomes "%5EAXJO".
            String urlStr = "https://apidojo-yahoo-finance-v1.p.rapidapi.com/stock/v2/get-cash-flow" +
                    "?region=AU&lang=en&symbol=" + URLEncoder.encode(symbol, "UTF-8");
            Log.d(TAG, "url=" + urlStr);
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // Both timeouts are 15000 ms. A connect or read that stalls longer throws
            // SocketTimeoutException, which the catch below logs.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            // The host and key headers must be set before getInputStream, because that call sends
            // the request; setting a request property after the connection is made throws
            // IllegalStateException.
            conn.setRequestProperty("X-RapidAPI-Host", "apidojo-yahoo-finance-v1.p.rapidapi.com");
            conn.setRequestProperty("X-RapidAPI-Key", "YOUR_RAPIDAPI_KEY");
            String nodeYearly = "balanceSheetHistory";
            String nodeQuarterly = "balanceSheetHistoryQuarterly";
            // A type of "1" selects the quarterly node. Any other value, null included, selects
            // the yearly node, because "1".equals(null) is false.
            String node = "1".equals(type) ? nodeQuarterly : nodeYearly;
            // getInputStream sends the request and waits for the response. An HTTP error status
            // such as 404 makes it throw an IOException, so an error body is never parsed and bss
            // stays empty.
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            // Lenient mode lets the reader accept input that strict mode rejects, such as unquoted
            // names or single-quoted strings.
            reader.setLenient(true);
            // The body must start with a JSON object. Anything else throws here, before any period
            // is parsed.
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Only the chosen history node is entered. skipValue consumes each other top-level
                // value whole, nested objects and arrays included, which keeps the reader on the
                // next name.
                if (!node.equals(name)) {
                    reader.skipValue();
                    continue;
                }
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    // Inside the history node only the statements array is read. Any sibling key
                    // is skipped so that the loop stays in step.
                    if (!"balanceSheetStatements".equals(name)) {
                        reader.skipValue();
                        continue;
                    }
                    reader.beginArray();
                    while(reader.hasNext()){
                        // Each array element gets a new BalanceSheet. A field whose key is missing
                        // from the element keeps whatever the BalanceSheet constructor gives it.
                        bs=new BalanceSheet();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            // Every known key is read through readFormattedValue, which takes the
                            // "fmt" text of a {raw, fmt} object. For example, {"raw": 1500000,
                            // "fmt": "1.5M"} stores "1.5M", and a JSON null stores "-".
                            if ("capitalSurplus".equals(name)) {
                                bs.capitalSurplus = readFormattedValue(reader);
                            } else if ("totalLiab".equals(name)) {
                                bs.totalLiab = readFormattedValue(reader);
                            } else if ("otherCurrentLiab".equals(name)) {
                                bs.otherCurrentLiab = readFormattedValue(reader);
                            } else if ("totalAssets".equals(name)) {
                                bs.totalAssets = readFormattedValue(reader);
                            } else if ("endDate".equals(name)) {
                                bs.endDate = readFormattedValue(reader);
                            } else if ("commonStock".equals(name)) {
                                bs.commonStock = readFormattedValue(reader);
                            } else if ("otherCurrentAssets".equals(name)) {
                                bs.otherCurrentAssets = readFormattedValue(reader);
                            } else if ("retainedEarnings".equals(name)) {
                                bs.retainedEarnings = readFormattedValue(reader);
                            } else if ("treasuryStock".equals(name)) {
                                bs.treasuryStock = readFormattedValue(reader);
                            } else if ("cash".equals(name)) {
                                bs.cash = readFormattedValue(reader);
                            } else if ("totalCurrentLiabilities".equals(name)) {
                                bs.totalCurrentLiabilities = readFormattedValue(reader);
                            } else if ("totalCurrentAssets".equals(name)) {
                                bs.totalCurrentAssets = readFormattedValue(reader);
                            } else if ("longTermInvestments".equals(name)) {
                                bs.longTermInvestments = readFormattedValue(reader);
                            } else if ("shortTermInvestments".equals(name)) {
                                bs.shortTermInvestments = readFormattedValue(reader);
                            } else if ("netReceivables".equals(name)) {
                                bs.netReceivables = readFormattedValue(reader);
                            } else if ("capitalSurplus".equals(name)) {
                                bs.capitalSurplus = readFormattedValue(reader);
                            } else if ("inventory".equals(name)) {
                                bs.inventory = readFormattedValue(reader);
                            } else if ("accountsPayable".equals(name)) {
                                bs.accountsPayable = readFormattedValue(reader);
                            } else {
                                // Unknown keys must be skipped here. Otherwise the next nextName
                                // call would meet a value instead of a name and throw.
                                reader.skipValue();
                            }
                        }
                        // Each endObject or endArray closes the matching begin call in this loop
                        // nest. Leaving one out would put the reader out of step, and the next
                        // read would throw.
                        reader.endObject();
                        // Periods are appended in the order the feed lists them, and that order
                        // becomes the column order in buildBalanceSheetRows.
                        bss.add(bs);
                    }
                    // Closes the statements array. The loop then goes on to any remaining keys of
                    // the history node.
                    reader.endArray();
                }
                reader.endObject();
            }
            // Closes the top-level object once every key has been walked, so a matching node that
            // appears twice would append its periods twice.
            reader.endObject();
        } catch (Exception e) {
            Log.e(TAG, "Error cashflow:" + e.getMessage(), e);
        } finally {
            // conn is still null when the failure came before openConnection, for example from
            // URLEncoder.encode or new URL, so disconnect is called only on a connection that was
            // opened.
            if (conn != null)
                conn.disconnect();
        }
        // This call sits outside the try. With fewer than four parsed periods, as after a failed
        // fetch, there are no rows and the statements are null.
        response.stock.statements = bss.size() < 4 ? null : buildBalanceSheetRows(bss);
        return response;
    }

    /**
     * Needs at least four periods, since only indexes 0 to 3 are read and any fifth period is
     * ignored. Each data row appends one value plus '|' per period: cash values "1M", "2M", "3M"
     * and "4M" append "1M|2M|3M|4M|". Rows whose value is set to the literal "|||" carry no period
     * data.
     */
    private static List<FinancialStatement> buildBalanceSheetRows(List<BalanceSheet> bss){
        List<FinancialStatement> stm = new ArrayList<>();
        FinancialStatement balanceSheetStm0 = new FinancialStatement();
        // The first row collects the endDate of each period, which gives the column headings for
        // the rows after it.
        balanceSheetStm0.name = "Period ending";
        for(int i = 0; i < 4; i++){
            balanceSheetStm0.value += bss.get(i).endDate + "|";
        }
        stm.add(balanceSheetStm0);

        FinancialStatement balanceSheetStm1 = new FinancialStatement();
        balanceSheetStm1.name = "Current assets";
        // A row with no data sets value to the fixed "|||" instead of appending per-period values.
        balanceSheetStm1.value = "|||";
        stm.add(balanceSheetStm1);

        FinancialStatement balanceSheetStm2 = new FinancialStatement();
        balanceSheetStm2.name = "Cash and cash equivalents";
        for(int i = 0; i < 4; i++){
            // Like every data row, this reads the same field from each of the four periods in list
            // order. Period 0 gives the first cell.
            balanceSheetStm2.value += bss.get(i).cash + "|";
        }
        stm.add(balanceSheetStm2);

        FinancialStatement balanceSheetStm3 = new FinancialStatement();
        balanceSheetStm3.name = "Short-term investments";
        for(int i = 0; i < 4; i++){
            balanceSheetStm3.value += bss.get(i).shortTermInvestments + "|";
        }
        stm.add(balanceSheetStm3);

        FinancialStatement balanceSheetStm4 = new FinancialStatement();
        balanceSheetStm4.name = "Net receivables";
        for(int i = 0; i < 4; i++){
            balanceSheetStm4.value += bss.get(i).netReceivables + "|";
        }
        stm.add(balanceSheetStm4);

        FinancialStatement balanceSheetStm5 = new FinancialStatement();
        balanceSheetStm5.name = "Inventory";
        for(int i = 0; i < 4; i++){
            balanceSheetStm5.value += bss.get(i).inventory + "|";
        }
        stm.add(balanceSheetStm5);

        FinancialStatement balanceSheetStm6 = new FinancialStatement();
        balanceSheetStm6.name = "Other current assets";
        for(int i = 0; i < 4; i++){
            balanceSheetStm6.value += bss.get(i).otherCurrentAssets + "|";
        }
        stm.add(balanceSheetStm6);

        FinancialStatement balanceSheetStm7 = new FinancialStatement();
        balanceSheetStm7.name = "Total current assets";
        for(int i = 0; i < 4; i++){
            balanceSheetStm7.value += bss.get(i).totalCurrentAssets + "|";
        }
        stm.add(balanceSheetStm7);

        FinancialStatement balanceSheetStm8 = new FinancialStatement();
        balanceSheetStm8.name = "Long-term investments";
        for(int i = 0; i < 4; i++){
            balanceSheetStm8.value += bss.get(i).longTermInvestments + "|";
        }
        stm.add(balanceSheetStm8);

        FinancialStatement balanceSheetStm9 = new FinancialStatement();
        // Another row with no period values, placed between Long-term investments and Goodwill.
        balanceSheetStm9.name = "Property plant and equipment";
        balanceSheetStm9.value = "|||";
        stm.add(balanceSheetStm9);

        FinancialStatement balanceSheetStm10 = new FinancialStatement();
        balanceSheetStm10.name = "Goodwill";
        for(int i = 0; i < 4; i++){
            // The parser in fetchBalanceSheet never sets goodwill, so this row shows whatever
            // BalanceSheet initialises the field to. The same holds for
            // deferredLongTermAssetCharges, shortCurrentLongTermDebt, longTermDebt,
            // deferredLongTermLiabilityCharges and minorityInterest below.
            balanceSheetStm10.value += bss.get(i).goodwill + "|";
        }
        stm.add(balanceSheetStm10);

        FinancialStatement balanceSheetStm11 = new FinancialStatement();
        balanceSheetStm11.name = "Intangible assets";
        balanceSheetStm11.value = "|||";
        stm.add(balanceSheetStm11);

        FinancialStatement balanceSheetStm12 = new FinancialStatement();
        balanceSheetStm12.name = "Accumulated amortisation";
        balanceSheetStm12.value = "|||";
        stm.add(balanceSheetStm12);

        FinancialStatement balanceSheetStm13 = new FinancialStatement();
        balanceSheetStm13.name = "Other assets";
        balanceSheetStm13.value = "|||";
        stm.add(balanceSheetStm13);

        FinancialStatement balanceSheetStm14 = new FinancialStatement();
        balanceSheetStm14.name ="Deferred long-term asset charges";
        for(int i = 0; i < 4; i++){
            balanceSheetStm14.value += bss.get(i).deferredLongTermAssetCharges + "|";
        }
        stm.add(balanceSheetStm14);

        FinancialStatement balanceSheetStm15 = new FinancialStatement();
        balanceSheetStm15.name = "Total assets";
        for(int i = 0; i < 4; i++){
            // totalAssets comes from the "totalAssets" key of each period.
            balanceSheetStm15.value += bss.get(i).totalAssets + "|";
        }
        stm.add(balanceSheetStm15);

        FinancialStatement balanceSheetStm16 = new FinancialStatement();
        // Rows without data, such as this one, split the list into groups. The label is the only
        // content.
        balanceSheetStm16.name = "Current liabilities";
        balanceSheetStm16.value = "|||";
        stm.add(balanceSheetStm16);

        FinancialStatement balanceSheetStm17 = new FinancialStatement();
        balanceSheetStm17.name = "Accounts payable";
        for(int i = 0; i < 4; i++){
            balanceSheetStm17.value += bss.get(i).accountsPayable + "|";
        }
        stm.add(balanceSheetStm17);

        FinancialStatement balanceSheetStm18 = new FinancialStatement();
        balanceSheetStm18.name = "Short/current long-term debt";
        for(int i = 0; i < 4; i++){
            // shortCurrentLongTermDebt is not filled by the parser, so its cells depend on the
            // BalanceSheet defaults.
            balanceSheetStm18.value += bss.get(i).shortCurrentLongTermDebt + "|";
        }
        stm.add(balanceSheetStm18);

        FinancialStatement balanceSheetStm19 = new FinancialStatement();
        balanceSheetStm19.name = "Other current liabilities";
        for(int i = 0; i < 4; i++){
            balanceSheetStm19.value += bss.get(i).otherCurrentLiab + "|";
        }
        stm.add(balanceSheetStm19);

        FinancialStatement balanceSheetStm20 = new FinancialStatement();
        balanceSheetStm20.name = "Total current liabilities";
        for(int i = 0; i < 4; i++){
            balanceSheetStm20.value += bss.get(i).totalCurrentLiabilities + "|";
        }
        stm.add(balanceSheetStm20);

        FinancialStatement balanceSheetStm21 = new FinancialStatement();
        balanceSheetStm21.name = "Long-term debt";
        for(int i = 0; i < 4; i++){
            balanceSheetStm21.value += bss.get(i).longTermDebt + "|";
        }
        stm.add(balanceSheetStm21);

        FinancialStatement balanceSheetStm22 = new FinancialStatement();
        balanceSheetStm22.name = "Other liabilities";
        balanceSheetStm22.value = "|||";
        stm.add(balanceSheetStm22);

        FinancialStatement balanceSheetStm23 = new FinancialStatement();
        balanceSheetStm23.name = "Deferred long-term liability charges";
        for(int i = 0; i < 4; i++){
            balanceSheetStm23.value += bss.get(i).deferredLongTermLiabilityCharges + "|";
        }
        stm.add(balanceSheetStm23);

        FinancialStatement balanceSheetStm24 = new FinancialStatement();
        balanceSheetStm24.name = "Minority interest";
        for(int i = 0; i < 4; i++){
            balanceSheetStm24.value += bss.get(i).minorityInterest + "|";
        }
        stm.add(balanceSheetStm24);

        FinancialStatement balanceSheetStm25 = new FinancialStatement();
        balanceSheetStm25.name = "Negative goodwill";
        balanceSheetStm25.value = "|||";
        stm.add(balanceSheetStm25);

        FinancialStatement balanceSheetStm26 = new FinancialStatement();
        balanceSheetStm26.name = "Total liabilities";
        for(int i = 0; i < 4; i++){
            // The "totalLiab" key feeds this row.
            balanceSheetStm26.value += bss.get(i).totalLiab + "|";
        }
        stm.add(balanceSheetStm26);

        FinancialStatement balanceSheetStm27 = new FinancialStatement();
        balanceSheetStm27.name = "Stockholders' equity";
        balanceSheetStm27.value = "|||";
        stm.add(balanceSheetStm27);

        FinancialStatement balanceSheetStm28 = new FinancialStatement();
        balanceSheetStm28.name = "Misc. Stock options warrants";
        balanceSheetStm28.value = "|||";
        stm.add(balanceSheetStm28);

        FinancialStatement balanceSheetStm29 = new FinancialStatement();
        balanceSheetStm29.name = "Redeemable preferred stock";
        balanceSheetStm29.value = "|||";
        stm.add(balanceSheetStm29);

        FinancialStatement balanceSheetStm30 = new FinancialStatement();
        balanceSheetStm30.name = "Preferred stock";
        balanceSheetStm30.value = "|||";
        stm.add(balanceSheetStm30);

        FinancialStatement balanceSheetStm31 = new FinancialStatement();
        balanceSheetStm31.name = "Common stock";
        for(int i = 0; i < 4; i++){
            // commonStock, retainedEarnings, treasuryStock and capitalSurplus are the last four
            // data rows. The rows after them have no data.
            balanceSheetStm31.value += bss.get(i).commonStock + "|";
        }
        stm.add(balanceSheetStm31);

        FinancialStatement balanceSheetStm32 = new FinancialStatement();
        balanceSheetStm32.name = "Retained earnings";
        for(int i = 0; i < 4; i++){
            balanceSheetStm32.value += bss.get(i).retainedEarnings + "|";
        }
        stm.add(balanceSheetStm32);

        FinancialStatement balanceSheetStm33 = new FinancialStatement();
        balanceSheetStm33.name = "Treasury stock";
        for(int i = 0; i < 4; i++) {
            balanceSheetStm33.value += bss.get(i).treasuryStock + "|";
        }
        stm.add(balanceSheetStm33);

        FinancialStatement balanceSheetStm34 = new FinancialStatement();
        balanceSheetStm34.name = "Capital surplus";
        for(int i = 0; i < 4; i++){
            // capitalSurplus is assigned by the first "capitalSurplus" branch of the parser. The
            // later branch with the same key is never reached, because the else-if chain stops at
            // the first match.
            balanceSheetStm34.value += bss.get(i).capitalSurplus + "|";
        }
        stm.add(balanceSheetStm34);

        FinancialStatement balanceSheetStm35 = new FinancialStatement();
        balanceSheetStm35.name = "Other stockholder equity";
        balanceSheetStm35.value = "|||";
        stm.add(balanceSheetStm35);

        FinancialStatement balanceSheetStm36 = new FinancialStatement();
        balanceSheetStm36.name = "Total stockholder equity";
        balanceSheetStm36.value = "|||";
        stm.add(balanceSheetStm36);

        FinancialStatement balanceSheetStm37 = new FinancialStatement();
        balanceSheetStm37.name = "Net tangible assets";
        balanceSheetStm37.value = "|||";
        stm.add(balanceSheetStm37);
        // The list holds 38 rows in the order they were added, from stm0 to stm37. The display
        // order follows that list order.
        return stm;
    }

    /**
     * Same flow as fetchBalanceSheet, for cash flow statements. Yearly or quarterly is chosen by
     * type, and four columns are stored in response.stock.statements.
     */
    public static ApiResponse fetchCashFlow(String symbol, String type) {
        // The shared response again. Only response.stock.statements is replaced after the request.
        ApiResponse response = MyApplication.getAppData();
        CashFlow cnf = null;
        // Holds every CashFlow parsed, including those read before an exception, because it is
        // declared outside the try.
        List<CashFlow> cnfs = new ArrayList<>();
        HttpURLConnection conn = null;
        try {
            // The symbol is encoded the same way as in fetchBalanceSheet before it is appended as
            // the query parameter.
            String urlStr = "https://apidojo-yahoo-finance-v1.p.rapidapi.com/stock/v2/get-cash-flow" +
                    "?region=AU&lang=en&symbol=" + URLEncoder.encode(symbol, "UTF-8");
            Log.d(TAG, "url=" + urlStr);
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // The same 15000 ms connect and read limits apply here.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("X-RapidAPI-Host", "apidojo-yahoo-finance-v1.p.rapidapi.com");
            conn.setRequestProperty("X-RapidAPI-Key", "YOUR_RAPIDAPI_KEY");
            String nodeYearly = "cashflowStatementHistory";
            String nodeQuarterly = "cashflowStatementHistoryQuarterly";
            // A type of "1" picks cashflowStatementHistoryQuarterly. Any other value, including
            // null, picks the yearly node.
            String node = "1".equals(type) ? nodeQuarterly : nodeYearly;
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            // The same lenient reading as the other fetchers.
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Every top-level key other than the selected node is consumed whole by skipValue.
                if (!node.equals(name)) {
                    reader.skipValue();
                    continue;
                }
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    // Inside the node, only the "cashflowStatements" array produces CashFlow
                    // objects.
                    if (!"cashflowStatements".equals(name)) {
                        reader.skipValue();
                        continue;
                    }
                    reader.beginArray();
                    while(reader.hasNext()){
                        // A new CashFlow for each array element. Fields not matched below keep
                        // their constructed values.
                        cnf=new CashFlow();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            // Key matches are exact and case-sensitive, so a key that differs by
                            // one letter falls through to skipValue. This key feeds
                            // totalCashFromInvesting.
                            if ("totalCashflowsFromInvestingActivities".equals(name)) {
                                cnf.totalCashFromInvesting = readFormattedValue(reader);
                            } else if ("totalCashFromFinancingActivities".equals(name)) {
                                cnf.totalCashFromFinancing = readFormattedValue(reader);
                            } else if ("changeToOperatingActivities".equals(name)) {
                                cnf.changeToOperatingActivities = readFormattedValue(reader);
                            } else if ("netIncome".equals(name)) {
                                cnf.netIncome = readFormattedValue(reader);
                            } else if ("changeInCash".equals(name)) {
                                cnf.changeInCash = readFormattedValue(reader);
                            } else if ("endDate".equals(name)) {
                                cnf.endDate = readFormattedValue(reader);
                            } else if ("totalCashFromOperatingActivities".equals(name)) {
                                cnf.totalCashFromOperating = readFormattedValue(reader);
                            } else if ("depreciation".equals(name)) {
                                cnf.depreciation = readFormattedValue(reader);
                            } else if ("changeToInventory".equals(name)) {
                                // The feed keys "changeToInventory" and
                                // "changeToAccountReceivables" are stored under the changeIn…
                                // field names.
                                cnf.changeInInventory = readFormattedValue(reader);
                            } else if ("changeToAccountReceivables".equals(name)) {
                                cnf.changeInAccountReceivables = readFormattedValue(reader);
                            } else {
                                // Skips the value of any unlisted key so that the next iteration
                                // reads a name.
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // Periods are appended in feed order, which becomes the column order in
                        // buildCashFlowRows.
                        cnfs.add(cnf);
                    }
                    reader.endArray();
                }
                reader.endObject();
            }
            reader.endObject();
        } catch (Exception e) {
            Log.e(TAG, "Error cashflow:" + e.getMessage(), e);
        } finally {
            // Disconnects only a connection that was actually opened.
            if (conn != null)
                conn.disconnect();
        }
        // Runs outside the try. Fewer than four parsed periods, as after a failed fetch, give null
        // statements.
        response.stock.statements = cnfs.size() < 4 ? null : buildCashFlowRows(cnfs);
        return response;
    }

    /**
     * Same layout as buildBalanceSheetRows: it needs four or more CashFlow entries, reads indexes
     * 0 to 3 only, and returns 23 rows, cfStm0 to cfStm22, in add order. capitalExpenditure,
     * otherCashFromFinancing and effectOfExchangeRate are not set by fetchCashFlow's parser, so
     * their rows show the CashFlow defaults.
     */
    private static List<FinancialStatement> buildCashFlowRows(List<CashFlow> cnfs){
        List<FinancialStatement> stm = new ArrayList<>();
        FinancialStatement cfStm0 = new FinancialStatement();
        // The header row is the four endDate values, for example "a|b|c|d|" for periods with end
        // dates a, b, c and d.
        cfStm0.name = "Period ending";
        for(int i = 0; i < 4; i++){
            cfStm0.value += cnfs.get(i).endDate + "|";
        }
        stm.add(cfStm0);

        FinancialStatement cfStm1 = new FinancialStatement();
        cfStm1.name = "Net income";
        for(int i = 0; i < 4; i++){
            cfStm1.value += cnfs.get(i).netIncome + "|";
        }
        stm.add(cfStm1);

        FinancialStatement cfStm2 = new FinancialStatement();
        cfStm2.name = "Operating activities, cash flow provided by or used in";
        // A row with no data, before the operating items.
        cfStm2.value = "|||";
        stm.add(cfStm2);

        FinancialStatement cfStm3 = new FinancialStatement();
        cfStm3.name = "Depreciation";
        for(int i = 0; i < 4; i++){
            cfStm3.value += cnfs.get(i).depreciation + "|";
        }
        stm.add(cfStm3);

        FinancialStatement cfStm4 = new FinancialStatement();
        cfStm4.name = "Adjustments to net income";
        cfStm4.value = "|||";
        stm.add(cfStm4);

        FinancialStatement cfStm5 = new FinancialStatement();
        cfStm5.name = "Changes in accounts receivable";
        for(int i = 0; i < 4; i++){
            cfStm5.value += cnfs.get(i).changeInAccountReceivables + "|";
        }
        stm.add(cfStm5);

        FinancialStatement cfStm6 = new FinancialStatement();
        cfStm6.name = "Changes in liabilities";
        cfStm6.value = "|||";
        stm.add(cfStm6);

        FinancialStatement cfStm7 = new FinancialStatement();
        cfStm7.name = "Changes in inventory";
        for(int i = 0; i < 4; i++){
            cfStm7.value += cnfs.get(i).changeInInventory + "|";
        }
        stm.add(cfStm7);

        FinancialStatement cfStm8 = new FinancialStatement();
        cfStm8.name = "Changes in other operating activities";
        for(int i = 0; i < 4; i++){
            cfStm8.value += cnfs.get(i).changeToOperatingActivities + "|";
        }
        stm.add(cfStm8);

        FinancialStatement cfStm9 = new FinancialStatement();
        cfStm9.name = "Total cash flow from operating activities";
        for(int i = 0; i < 4; i++){
            // Filled from "totalCashFromOperatingActivities".
            cfStm9.value += cnfs.get(i).totalCashFromOperating + "|";
        }
        stm.add(cfStm9);

        FinancialStatement cfStm10 = new FinancialStatement();
        cfStm10.name = "Investing activities, cash flow provided by or used in";
        cfStm10.value = "|||";
        stm.add(cfStm10);

        FinancialStatement cfStm11 = new FinancialStatement();
        cfStm11.name = "Capital expenditure";
        for(int i = 0; i < 4; i++){
            cfStm11.value += cnfs.get(i).capitalExpenditure + "|";
        }
        stm.add(cfStm11);

        FinancialStatement cfStm12 = new FinancialStatement();
        cfStm12.name = "Investments";
        cfStm12.value = "|||";
        stm.add(cfStm12);

        FinancialStatement cfStm13 = new FinancialStatement();
        cfStm13.name = "Other cash flow from investment activities";
        cfStm13.value = "|||";
        stm.add(cfStm13);

        FinancialStatement cfStm14 = new FinancialStatement();
        cfStm14.name = "Total cash flow from investment activities";
        for(int i = 0; i < 4; i++){
            // Takes totalCashFromInvesting, which the parser fills from
            // "totalCashflowsFromInvestingActivities".
            cfStm14.value += cnfs.get(i).totalCashFromInvesting + "|";
        }
        stm.add(cfStm14);

        FinancialStatement cfStm15 = new FinancialStatement();
        cfStm15.name = "Financing activities, cash flows provided by or used in";
        cfStm15.value = "|||";
        stm.add(cfStm15);

        FinancialStatement cfStm16 = new FinancialStatement();
        cfStm16.name = "Dividends paid";
        // Dividends paid, sale purchase of stock and net borrowings are rows with no period data.
        cfStm16.value = "|||";
        stm.add(cfStm16);

        FinancialStatement cfStm17 = new FinancialStatement();
        cfStm17.name = "Sale purchase of stock";
        cfStm17.value = "|||";
        stm.add(cfStm17);

        FinancialStatement cfStm18 = new FinancialStatement();
        cfStm18.name = "Net borrowings";
        cfStm18.value = "|||";
        stm.add(cfStm18);

        FinancialStatement cfStm19 = new FinancialStatement();
        cfStm19.name = "Other cash flow from financing activities";
        for(int i = 0; i < 4; i++){
            cfStm19.value += cnfs.get(i).otherCashFromFinancing + "|";
        }
        stm.add(cfStm19);

        FinancialStatement cfStm20 = new FinancialStatement();
        cfStm20.name = "Total cash flow from financing activities";
        for(int i = 0; i < 4; i++){
            cfStm20.value += cnfs.get(i).totalCashFromFinancing + "|";
        }
        stm.add(cfStm20);

        FinancialStatement cfStm21 = new FinancialStatement();
        cfStm21.name = "Effect of exchange rate changes";
        for(int i = 0; i < 4; i++){
            cfStm21.value += cnfs.get(i).effectOfExchangeRate + "|";
        }
        stm.add(cfStm21);

        FinancialStatement cfStm22 = new FinancialStatement();
        cfStm22.name = "Change in cash and cash equivalents";
        for(int i = 0; i < 4; i++){
            // The last row is changeInCash, from the "changeInCash" key.
            cfStm22.value += cnfs.get(i).changeInCash + "|";
        }
        stm.add(cfStm22);
        // 23 rows in all.
        return stm;
    }

    /**
     * Fills response.stock.summary, response.stock.website and response.stock.officers from
     * summaryProfile in the first matching result element. A later element in "result" would
     * overwrite them.
     */
    public static ApiResponse fetchCompanyProfile(String symbol) {
        // Debug trace of the start of the profile fetch.
        Log.d(TAG, "get company info...");
        // The default summary stays when the request fails or summaryProfile has no
        // longBusinessSummary. A JSON null under that key gives "" through readString instead.
        String summary = "No company info available!";
        String website = "";
        // Officers shown by OfficerActivity; stays empty when the request fails.
        List<Officer> officers = new ArrayList<>();
        // Shared app data. summary, website and officers on response.stock are overwritten after
        // the finally, whether or not the request succeeded.
        ApiResponse response = MyApplication.getAppData();
        HttpURLConnection conn = null;
        try {
            // The profile endpoint takes a single URL-encoded symbol.
            String urlStr = "https://apidojo-yahoo-finance-v1.p.rapidapi.com/stock/v3/get-profile" +
                    "?region=AU&lang=en&symbol=" + URLEncoder.encode(symbol, "UTF-8");
            Log.d(TAG, "url=" + urlStr);
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // 15000 ms limits for connect and read.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("X-RapidAPI-Host", "apidojo-yahoo-finance-v1.p.rapidapi.com");
            conn.setRequestProperty("X-RapidAPI-Key", "YOUR_RAPIDAPI_KEY");
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            // Lenient reading, as in the other fetchers.
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Only "quoteSummary" is entered. Other top-level values are skipped whole.
                if (!"quoteSummary".equals(name)) {
                    reader.skipValue();
                    continue;
                }
                // Logs at error level only to trace that the node was reached.
                Log.e(TAG, "in qoute summary");
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    // Inside quoteSummary only the "result" array is walked.
                    if (!"result".equals(name)) {
                        reader.skipValue();
                        continue;
                    }
                    Log.e(TAG, "in results");
                    reader.beginArray();
                    // Each result element is an object. Only its summaryProfile member is entered,
                    // and every other member is skipped.
                    while (reader.hasNext()) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            if ("summaryProfile".equals(name)) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    name = reader.nextName();
                                    if ("longBusinessSummary".equals(name)) {
                                        // readString turns a JSON null into "" and returns a
                                        // number as its text.
                                        summary = readString(reader);
                                    } else if ("website".equals(name)) {
                                        website = readString(reader);
                                    } else if ("companyOfficers".equals(name)) {
                                        // readOfficers consumes the whole companyOfficers array
                                        // and leaves the reader on the next key of summaryProfile.
                                        officers = readOfficers(reader);
                                    } else {
                                        // Skips every other profile field, such as address or
                                        // industry, whole.
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            } else {
                                reader.skipValue();
                            }
                        }
                        // Closes one result element. A second element would run the same code and
                        // overwrite summary, website and officers.
                        reader.endObject();
                    }
                    reader.endArray();
                }
                reader.endObject();
            }
            reader.endObject();
        } catch (Exception e) {
            Log.e(TAG, "Error company info:" + e.getMessage(), e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        // Logs the final summary, which is the default text if nothing was parsed.
        Log.d(TAG, "summary=" + summary);
        // Assigned after the finally, so a failed request still replaces earlier values with the
        // default summary, an empty website and an empty officer list.
        response.stock.summary = summary;
        response.stock.website=website;
        response.stock.officers = officers;
        return response;
    }

    /**
     * Reads the companyOfficers array: name, title, age, yearBorn and totalPay's "fmt" text. A
     * missing field stays null; a pay without "fmt" reads "-".
     */
    private static List<Officer> readOfficers(JsonReader reader) throws IOException {
        // A new list for each call. It is returned even when the array is empty, so callers get []
        // rather than null.
        List<Officer> officers = new ArrayList<>();
        // The reader must be positioned at an array. A JSON null here makes beginArray throw,
        // which ends the profile parse in fetchCompanyProfile's catch with officers still as they
        // were before this call.
        reader.beginArray();
        while (reader.hasNext()) {
            Officer o = new Officer();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if ("name".equals(name)) {
                    o.name = readString(reader);
                } else if ("title".equals(name)) {
                    o.title = readString(reader);
                } else if ("age".equals(name)) {
                    // age and yearBorn are read with readString, so a number such as 58 comes back
                    // as "58" and a JSON null as "".
                    o.age = readString(reader);
                } else if ("yearBorn".equals(name)) {
                    o.yearBorn = readString(reader);
                } else if ("totalPay".equals(name)) {
                    // totalPay is usually a {raw, fmt} object. Its "fmt" text is kept, and "-" is
                    // kept when that key is absent.
                    o.totalPay = readFormattedValue(reader);
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            // One Officer per array element, in feed order.
            officers.add(o);
        }
        reader.endArray();
        return officers;
    }

    /**
     * Maps an index symbol to a country or zone label by exact, case-sensitive match. For example,
     * "^HSI" gives "Hong Kong" and an unlisted symbol such as "^GSPC" falls through to "United
     * States". A switch on a null String throws NullPointerException, so symbol must be non-null.
     */
    private static String regionForSymbol(String symbol) {
        switch (symbol) {
            // Stacked case labels share one return, so "^AXJO" and "^AORD" both give "Australia".
            case "^AXJO":
            case "^AORD":
                return "Australia";
            case "^GDAXI":
                return "Germany";
            case "^FCHI":
                return "France";
            // Three symbols share the "Euro Zone" label.
            case "^STOXX50E":
            case "^N100":
            case "^BFX":
                return "Euro Zone";
            case "^FTSE":
            case "^BUK100P":
                return "United Kingdom";
            case "^N225":
                return "Japan";
            case "^HSI":
                return "Hong Kong";
            // Mainland exchange symbols carry suffixes, such as .SS and .SZ, instead of a leading
            // '^'. They are matched literally like the others.
            case "000001.SS":
            case "399001.SZ":
                return "China";
            case "^STI":
                return "Singapore";
            case "^BSESN":
                return "India";
            case "^JKSE":
                return "Indonesia";
            case "^KLSE":
                return "Malaysia";
            case "^NZ50":
                return "New Zealand";
            case "^KS11":
                return "South Korea";
            case "^TWII":
                return "Taiwan";
            case "^MXX":
                return "Mexico";
            case "^BVSP":
                return "Brazil";
            case "IMOEX.ME":
                return "Russia";
            case "^GSPTSE":
                return "Canada";
        }
        // Reached by every symbol without a case above, including lower-case variants of listed
        // ones.
        return "United States";
    }

    /**
     * Turns a JSON null into "" so that callers need no null check. skipValue still consumes the
     * null token so the reader advances. A number token comes back as its literal text, because
     * JsonReader.nextString accepts numbers; a boolean or an object throws IllegalStateException.
     */
    private static String readString(JsonReader reader) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return "";
        }
        return reader.nextString();
    }

    /**
     * Parses the token text as a BigDecimal and rounds it to scale digits with half-even rounding.
     * With scale 3, "1.2345" gives "1.234" and "1.2355" gives "1.236"; with scale 2, "12" gives
     * "12.00". A JSON null gives "". Text that is not numeric throws NumberFormatException, which
     * ends the caller's parse.
     */
    private static String readScaledDecimal(JsonReader reader, int scale) throws IOException {
        if (reader.peek() == JsonToken.NULL) {
            reader.skipValue();
            return "";
        }
        BigDecimal decimal = new BigDecimal(reader.nextString());
        // With a non-negative scale, toString here gives plain digits, for example "101.23", not
        // exponent notation.
        return decimal.setScale(scale, BigDecimal.ROUND_HALF_EVEN).toString();
    }

    // Objects carry "fmt"/"raw" variants; plain numbers and strings are read directly
    private static String readValue(JsonReader reader, boolean formatted) throws IOException {
        // "-" is the result whenever nothing is found: for a JSON null, or for an object without
        // the wanted key. For example, {"raw": 5} read with formatted true gives "-".
        String result = "-";
        // formatted true takes the display text under "fmt", and false takes "raw".
        String wantedKey = formatted ? "fmt" : "raw";
        JsonToken token = reader.peek();
        if (token == JsonToken.NULL) {
            reader.skipValue();
        } else if (token == JsonToken.BEGIN_OBJECT) {
            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                // If the wanted key appears twice, the later value wins. A null under it gives ""
                // through readString, not "-".
                if (wantedKey.equals(key)) {
                    result = readString(reader);
                } else {
                    // The other variant and any extra keys, such as "longFmt", are consumed so
                    // that endObject can close the object.
                    reader.skipValue();
                }
            }
            reader.endObject();
        } else if (token == JsonToken.NUMBER) {
            // nextLong accepts only numbers that are exact longs. A value such as 12.5 throws
            // NumberFormatException, which ends the enclosing fetch in its catch. For 42 the
            // result is "42".
            result = "" + reader.nextLong();
        } else {
            // Strings are returned as-is. A boolean or an array makes nextString throw
            // IllegalStateException.
            result = reader.nextString();
        }
        return result;
    }

    /**
     * Every statement, officer-pay and statistics field read in this class goes through this
     * formatted variant.
     */
    private static String readFormattedValue(JsonReader reader) throws IOException {
        return readValue(reader, true);
    }

    /**
     * Same four-column layout as the other builders. It needs at least four IncomeStatement
     * entries, reads indexes 0 to 3, and returns 28 rows.
     */
    private static List<FinancialStatement> buildIncomeRows(List<IncomeStatement> stms){
        List<FinancialStatement> vals=new ArrayList<>();
        FinancialStatement is0=new FinancialStatement();
        // Labelled "Revenue" but filled with the four endDate values, so this first row holds the
        // period headings.
        is0.name="Revenue";
        for(int i=0;i<4;i++){
            is0.value+=stms.get(i).endDate+"|";
        }
        vals.add(is0);

        FinancialStatement is1=new FinancialStatement();
        is1.name="Total revenue";
        for(int i=0;i<4;i++){
            is1.value+=stms.get(i).totalRevenue+"|";
        }
        vals.add(is1);

        FinancialStatement is2=new FinancialStatement();
        is2.name="Cost of revenue";
        for(int i=0;i<4;i++){
            is2.value+=stms.get(i).costOfRevenue+"|";
        }
        vals.add(is2);

        FinancialStatement is3=new FinancialStatement();
        is3.name="Gross profit";
        for(int i=0;i<4;i++){
            is3.value+=stms.get(i).grossProfit+"|";
        }
        vals.add(is3);

        FinancialStatement is4=new FinancialStatement();
        is4.name="Operating expenses";
        // A row with no data that heads the expense items.
        is4.value="|||";
        vals.add(is4);

        FinancialStatement is5=new FinancialStatement();
        is5.name="Research development";
        for(int i=0;i<4;i++){
            is5.value+=stms.get(i).researchDevelopment+"|";
        }
        vals.add(is5);

        FinancialStatement is6=new FinancialStatement();
        is6.name="Selling general and administrative";
        for(int i=0;i<4;i++){
            is6.value+=stms.get(i).sellingGeneralAdministrative+"|";
        }
        vals.add(is6);

        FinancialStatement is7=new FinancialStatement();
        is7.name="Non-recurring";
        for(int i=0;i<4;i++){
            is7.value+=stms.get(i).nonRecurring+"|";
        }
        vals.add(is7);

        FinancialStatement is8=new FinancialStatement();
        is8.name="Others";
        for(int i=0;i<4;i++){
            is8.value+=stms.get(i).otherOperatingExpenses+"|";
        }
        vals.add(is8);

        FinancialStatement is9=new FinancialStatement();
        is9.name="Total operating expenses";
        for(int i=0;i<4;i++){
            is9.value+=stms.get(i).totalOperatingExpenses+"|";
        }
        vals.add(is9);

        FinancialStatement is10=new FinancialStatement();
        is10.name="Operating income or loss";
        for(int i=0;i<4;i++){
            // operatingIncome comes from the "operatingIncome" key.
            is10.value+=stms.get(i).operatingIncome+"|";
        }
        vals.add(is10);

        FinancialStatement is11=new FinancialStatement();
        is11.name="Income from continuing operations";
        // A row with no data before the other income and tax items.
        is11.value="|||";
        vals.add(is11);

        FinancialStatement is12=new FinancialStatement();
        is12.name="Total other income/expenses net";
        for(int i=0;i<4;i++){
            is12.value+=stms.get(i).totalOtherIncomeExpenseNet+"|";
        }
        vals.add(is12);

        FinancialStatement is13=new FinancialStatement();
        is13.name="Earnings Before Interest and Taxes";
        for(int i=0;i<4;i++){
            // ebit is filled from the feed key "ebit".
            is13.value+=stms.get(i).ebit+"|";
        }
        vals.add(is13);

        FinancialStatement is14=new FinancialStatement();
        is14.name="Interest expense";
        for(int i=0;i<4;i++){
            is14.value+=stms.get(i).interestExpense+"|";
        }
        vals.add(is14);

        FinancialStatement is15=new FinancialStatement();
        is15.name="Income before tax";
        for(int i=0;i<4;i++){
            is15.value+=stms.get(i).incomeBeforeTax+"|";
        }
        vals.add(is15);

        FinancialStatement is16=new FinancialStatement();
        is16.name="Income tax expense";
        for(int i=0;i<4;i++){
            is16.value+=stms.get(i).incomeTaxExpense+"|";
        }
        vals.add(is16);

        FinancialStatement is17 = new FinancialStatement();
        is17.name = "Minority interest";
        for (int i = 0; i < 4; i++) {
            // Income statement minorityInterest is parsed by fetchIncomeStatement, unlike the
            // balance sheet field of the same name.
            is17.value += stms.get(i).minorityInterest + "|";
        }
        vals.add(is17);

        FinancialStatement is18=new FinancialStatement();
        is18.name="Net income from continuing ops";
        for(int i=0;i<4;i++){
            is18.value+=stms.get(i).netIncomeFromContinuingOps+"|";
        }
        vals.add(is18);

        // is21 is added between is18 and is19. The order of the add calls, not the variable
        // number, sets the row order.
        FinancialStatement is21=new FinancialStatement();
        is21.name="Non-recurring events";
        is21.value="|||";
        vals.add(is21);

        FinancialStatement is19=new FinancialStatement();
        is19.name="Discontinued operations";
        for(int i=0;i<4;i++){
            is19.value+=stms.get(i).discontinuedOperations+"|";
        }
        vals.add(is19);

        FinancialStatement is20=new FinancialStatement();
        is20.name="Extraordinary items";
        for(int i=0;i<4;i++){
            is20.value+=stms.get(i).extraordinaryItems+"|";
        }
        vals.add(is20);

        FinancialStatement is22 = new FinancialStatement();
        is22.name = "Effect of accounting changes";
        for (int i = 0; i < 4; i++) {
            is22.value += stms.get(i).effectOfAccountingChanges + "|";
        }
        vals.add(is22);

        FinancialStatement is23 = new FinancialStatement();
        is23.name = "Other items";
        for (int i = 0; i < 4; i++) {
            is23.value += stms.get(i).otherItems + "|";
        }
        vals.add(is23);

        FinancialStatement is24 = new FinancialStatement();
        is24.name = "Net income";
        // A "Net income" row with no data before the data row below.
        is24.value = "|||";
        vals.add(is24);

        FinancialStatement is25 = new FinancialStatement();
        // The trailing dot keeps this label different from the "Net income" row above, so the two
        // labels are not equal strings.
        is25.name = "Net income.";
        for (int i = 0; i < 4; i++) {
            is25.value += stms.get(i).netIncome + "|";
        }
        vals.add(is25);

        FinancialStatement is26 = new FinancialStatement();
        is26.name = "Preferred stock and other adjustments";
        is26.value = "|||";
        vals.add(is26);

        FinancialStatement is27 = new FinancialStatement();
        is27.name = "Net income applicable to common shares";
        for (int i = 0; i < 4; i++) {
            is27.value += stms.get(i).netIncomeApplicableToCommonShares + "|";
        }
        vals.add(is27);
        // 28 rows, is0 to is27, in add order.
        return vals;
    }

    /**
     * Same flow as the other statement fetchers, for income statements. Yearly or quarterly is
     * chosen by type, and four columns are stored in response.stock.statements.
     */
    public static ApiResponse fetchIncomeStatement(String symbol, String type){
        // The shared response, returned with only its statements field replaced.
        ApiResponse response = MyApplication.getAppData();
        IncomeStatement is = null;
        // Survives exceptions, so a body that breaks after four complete periods still yields
        // rows.
        List<IncomeStatement> iss = new ArrayList<>();
        HttpURLConnection conn = null;
        try {
            // The symbol is URL-encoded before it is appended.
            String urlStr = "https://apidojo-yahoo-finance-v1.p.rapidapi.com/stock/v2/get-cash-flow" +
                    "?region=AU&lang=en&symbol=" + URLEncoder.encode(symbol, "UTF-8");
            Log.d(TAG, "url=" + urlStr);
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // The same 15000 ms connect and read limits as the other fetchers.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("X-RapidAPI-Host", "apidojo-yahoo-finance-v1.p.rapidapi.com");
            conn.setRequestProperty("X-RapidAPI-Key", "YOUR_RAPIDAPI_KEY");
            String nodeYearly = "incomeStatementHistory";
            String nodeQuarterly = "incomeStatementHistoryQuarterly";
            // "1" selects the quarterly history, and anything else selects the yearly one.
            String node = "1".equals(type) ? nodeQuarterly : nodeYearly;
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Each top-level key other than the selected node is skipped whole.
                if (!node.equals(name)) {
                    reader.skipValue();
                    continue;
                }
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    // Inside the node, the array sits under "incomeStatementHistory", the same
                    // string as the yearly node name. The yearly path is therefore
                    // incomeStatementHistory → incomeStatementHistory, and the quarterly path is
                    // incomeStatementHistoryQuarterly → incomeStatementHistory.
                    if (!"incomeStatementHistory".equals(name)) {
                        reader.skipValue();
                        continue;
                    }
                    reader.beginArray();
                    while(reader.hasNext()){
                        // A new IncomeStatement for each period. Unmatched fields keep their
                        // constructed values.
                        is=new IncomeStatement();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            if ("researchDevelopment".equals(name)) {
                                is.researchDevelopment = readFormattedValue(reader);
                            } else if ("incomeBeforeTax".equals(name)) {
                                is.incomeBeforeTax = readFormattedValue(reader);
                            } else if ("minorityInterest".equals(name)) {
                                is.minorityInterest = readFormattedValue(reader);
                            } else if ("netIncome".equals(name)) {
                                is.netIncome = readFormattedValue(reader);
                            } else if ("sellingGeneralAdministrative".equals(name)) {
                                is.sellingGeneralAdministrative = readFormattedValue(reader);
                            } else if ("grossProfit".equals(name)) {
                                is.grossProfit = readFormattedValue(reader);
                            } else if ("ebit".equals(name)) {
                                is.ebit = readFormattedValue(reader);
                            } else if ("endDate".equals(name)) {
                                // endDate is read like the amounts, so its "fmt" text ends up in
                                // the header row.
                                is.endDate = readFormattedValue(reader);
                            } else if ("operatingIncome".equals(name)) {
                                is.operatingIncome = readFormattedValue(reader);
                            } else if ("otherOperatingExpenses".equals(name)) {
                                is.otherOperatingExpenses = readFormattedValue(reader);
                            } else if ("interestExpense".equals(name)) {
                                is.interestExpense = readFormattedValue(reader);
                            } else if ("extraordinaryItems".equals(name)) {
                                is.extraordinaryItems = readFormattedValue(reader);
                            } else if ("nonRecurring".equals(name)) {
                                is.nonRecurring = readFormattedValue(reader);
                            } else if ("otherItems".equals(name)) {
                                is.otherItems = readFormattedValue(reader);
                            } else if ("incomeTaxExpense".equals(name)) {
                                is.incomeTaxExpense = readFormattedValue(reader);
                            } else if ("totalRevenue".equals(name)) {
                                is.totalRevenue = readFormattedValue(reader);
                            } else if ("totalOperatingExpenses".equals(name)) {
                                is.totalOperatingExpenses = readFormattedValue(reader);
                            } else if ("totalOtherIncomeExpenseNet".equals(name)) {
                                is.totalOtherIncomeExpenseNet = readFormattedValue(reader);
                            } else if ("discontinuedOperations".equals(name)) {
                                is.discontinuedOperations = readFormattedValue(reader);
                            } else if ("netIncomeFromContinuingOps".equals(name)) {
                                is.netIncomeFromContinuingOps = readFormattedValue(reader);
                            } else if ("netIncomeApplicableToCommonShares".equals(name)) {
                                is.netIncomeApplicableToCommonShares = readFormattedValue(reader);
                            } else {
                                // Skips every unlisted field so that the next iteration sees a
                                // name.
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // Periods are appended in feed order.
                        iss.add(is);
                    }
                    reader.endArray();
                }
                reader.endObject();
            }
            reader.endObject();
        } catch (Exception e) {
            Log.e(TAG, "Error cashflow:" + e.getMessage(), e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        // Runs outside the try. Fewer than four parsed periods, as after a failed fetch, give null
        // statements.
        response.stock.statements = iss.size() < 4 ? null : buildIncomeRows(iss);
        return response;
    }

    /**
     * Resolves group to a symbol list, fetches quotes for it and stores them in the shared
     * response. Unlike fetchDefaultIndices, it does not assign regions.
     */
    public static ApiResponse fetchMarketIndices(String group) {
        ApiResponse response = MyApplication.getAppData();
        String symbols = indexSymbolsForGroup(group);
        // fetchQuotes returns an empty or partial list on failure, and that list still replaces
        // any earlier quotes.
        response.quotes = fetchQuotes(symbols);
        return response;
    }

    /**
     * Exact, case-sensitive match on the group code. A null group or any unknown code, for example
     * "x", selects the final list.
     */
    private static String indexSymbolsForGroup(String group) {
        String symbols;
        if ("a".equals(group)) {
            // Symbols are joined by commas with no spaces, which is the form fetchQuotes sends as
            // one parameter.
            symbols = "^AORD,^ATOI,^ATLI,^AXJO,^AXKO,^AFLI,^AXMD,^AXSO";
        } else if ("g".equals(group)) {
            symbols = "^AXPJ,^AXDJ,^AXSJ,^AXEJ,^AXXJ,^AXFJ,^AXHJ,^AXNJ,^AXIJ,^AXMJ,^AXTJ,^AXUJ";
        } else if ("n".equals(group)) {
            symbols = "^NZ10G,^NZ50,^NZC50,^NZGI,^NZMGC,^NZSCG";
        } else if ("ca".equals(group)) {
            symbols = "^GSPTTCS,^SPTSECP,^SPTSECP3,^GSPTTCD,^GSPTTMN,^SPTTEN,^SPTTFS,^GSPTTHC,^GSPTTIN,^SPTTTK,^GSPTTMT,^GSPTTRE,^GSPTTTS,^GSPTTUT,^SPTSEM,^SPTTGD,^SPTSES,^TV.TO";
        } else if ("cav".equals(group)) {
            symbols = "^SPCDNX,^TV.V";
        } else if ("u".equals(group)) {
            symbols = "^DJI,^DJT,^DJU,^DJA,^IXIC,^NDX,^NYA,^NUS,^NIN,^NWL,^NTM,^OEX,^GSPC,^MID,^SML,^GSPTSE";
        } else if ("uk".equals(group)) {
            symbols = "^FTSE,^FTLC,^FTAI,^FTAS,^FTMC,^FTSC,^FTT1X+NSX.L";
        } else if ("ap".equals(group)) {
            symbols = "^AORD,^HSI,^JKSE,^N225,^NZ50,^STI,^KS11,^TWII";
        } else {
            symbols = "^ATX,^BFX,^FCHI,^GDAXI,^OSEAX,^OMXSPI,^SSMI,^FTSE,FPXAA.PR,GD.AT";
        }
        return symbols;
    }

    /**
     * Fetches quotes for a comma-separated symbol string in one request and returns one Quote per
     * result element, in response order. Errors are logged, and the quotes parsed before the
     * failure are returned, so the list may be empty or partial.
     */
    public static List<Quote> fetchQuotes(String symbols) {
        // Returned even after an exception, because it is declared outside the try.
        List<Quote> qts = new ArrayList<>();
        Log.d(TAG, "getQuotes...");
        HttpURLConnection conn = null;
        try {
            // The whole string is encoded, commas included, so "^DJI,^GSPC" goes out as
            // "%5EDJI%2C%5EGSPC".
            String urlStr = "https://apidojo-yahoo-finance-v1.p.rapidapi.com/market/v2/get-quotes" +
                    "?region=AU&lang=en&symbols=" + URLEncoder.encode(symbols, "UTF-8");
            Log.d(TAG, "url=" + urlStr);
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // The same 15000 ms limits as the other requests.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("X-RapidAPI-Host", "apidojo-yahoo-finance-v1.p.rapidapi.com");
            conn.setRequestProperty("X-RapidAPI-Key", "YOUR_RAPIDAPI_KEY");
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            // Lenient reading, as elsewhere.
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Only "quoteResponse" is entered. Other top-level values are skipped whole.
                if (!"quoteResponse".equals(name)) {
                    reader.skipValue();
                    continue;
                }
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    // Inside quoteResponse only the "result" array produces quotes. Keys such as
                    // "error" are skipped.
                    if (!"result".equals(name)) {
                        reader.skipValue();
                        continue;
                    }

                    reader.beginArray();
                    while (reader.hasNext()) {
                        // A new Quote for each element. Fields whose keys are missing keep their
                        // constructed values.
                        Quote q = new Quote();
                        reader.beginObject();
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            if ("exchange".equals(name)) {
                                q.exchange = readString(reader);
                            } else if ("symbol".equals(name)) {
                                // symbol and rawSymbol are given the same string. assignRegions
                                // reads rawSymbol.
                                q.symbol = q.rawSymbol = readString(reader);
                            } else if ("shortName".equals(name)) {
                                // The display name comes from "shortName".
                                q.name = readString(reader);
                            } else if ("regularMarketPrice".equals(name)) {
                                // Price is rounded to 2 decimals, change to 3 and change percent
                                // to 2 with half-even rounding. For example, a price of 101.2345
                                // becomes "101.23" and a change of -0.4565 becomes "-0.456".
                                q.price = readScaledDecimal(reader, 2);
                            } else if ("regularMarketChange".equals(name)) {
                                q.change = readScaledDecimal(reader, 3);
                            } else if ("regularMarketChangePercent".equals(name)) {
                                q.changePercent = readScaledDecimal(reader, 2);
                            } else if ("regularMarketVolume".equals(name)) {
                                // Volume is kept as the feed's number text, with no rounding, for
                                // example 1234567 stays "1234567".
                                q.volume = readString(reader);
                            }else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // Added only after its object closes. A quote cut off by an exception is
                        // not added.
                        qts.add(q);
                    }
                    reader.endArray();

                }
                reader.endObject();
            }
            reader.endObject();
        } catch (Exception e) {
            Log.e(TAG, "Err:" + e.getMessage(), e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        // The list may be empty, but it is never null.
        return qts;
    }

    /**
     * Reads the defaultKeyStatistics module and stores three grouped lists in
     * response.stock.statistics. On failure the KeyStatistics stays as constructed, and the rows
     * still get built from it.
     */
    public static ApiResponse fetchKeyStatistics(String symbol) {
        // The shared response. Only response.stock.statistics is replaced.
        ApiResponse response = MyApplication.getAppData();
        // Created before the request so that buildStatisticsMap has an object to read even when
        // nothing is parsed.
        KeyStatistics ks = new KeyStatistics();
        HttpURLConnection conn = null;
        try {
            // The statistics endpoint takes one URL-encoded symbol.
            String urlStr = "https://apidojo-yahoo-finance-v1.p.rapidapi.com/stock/v4/get-statistics" +
                    "?region=AU&lang=en&symbol=" + URLEncoder.encode(symbol, "UTF-8");
            Log.d(TAG, "url=" + urlStr);
            URL url = new URL(urlStr);
            conn = (HttpURLConnection) url.openConnection();
            // The same 15000 ms connect and read limits.
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestProperty("X-RapidAPI-Host", "apidojo-yahoo-finance-v1.p.rapidapi.com");
            conn.setRequestProperty("X-RapidAPI-Key", "YOUR_RAPIDAPI_KEY");
            BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            // Lenient reading, as in the other fetchers.
            reader.setLenient(true);
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                // Only "quoteSummary" is entered. Any other top-level key is skipped whole.
                if (!"quoteSummary".equals(name)) {
                    reader.skipValue();
                    continue;
                }
                reader.beginObject();
                while (reader.hasNext()) {
                    name = reader.nextName();
                    // Inside quoteSummary only the "result" array is walked.
                    if (!"result".equals(name)) {
                        reader.skipValue();
                        continue;
                    }
                    Log.d(TAG, "in result");
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            name = reader.nextName();
                            // Other modules inside a result element are skipped whole. Only
                            // "defaultKeyStatistics" is read field by field.
                            if (!"defaultKeyStatistics".equals(name)) {
                                reader.skipValue();
                                continue;
                            }
                            reader.beginObject();
                            while (reader.hasNext()) {
                                name = reader.nextName();
                                if ("enterpriseValue".equals(name)) {
                                    // Every field is read through readFormattedValue, so ks holds
                                    // display strings such as "1.2B", or "-" when "fmt" is absent
                                    // or the value is null.
                                    ks.enterpriseValue = readFormattedValue(reader);
                                } else if ("forwardPE".equals(name)) {
                                    ks.forwardPE = readFormattedValue(reader);
                                } else if ("profitMargins".equals(name)) {
                                    ks.profitMargins = readFormattedValue(reader);
                                } else if ("floatShares".equals(name)) {
                                    ks.floatShares = readFormattedValue(reader);
                                } else if ("sharesOutstanding".equals(name)) {
                                    ks.sharesOutstanding = readFormattedValue(reader);
                                } else if ("sharesShort".equals(name)) {
                                    ks.sharesShort = readFormattedValue(reader);
                                } else if ("sharesShortPriorMonth".equals(name)) {
                                    ks.sharesShortPriorMonth = readFormattedValue(reader);
                                } else if ("heldPercentInsiders".equals(name)) {
                                    ks.heldPercentInsiders = readFormattedValue(reader);
                                } else if ("heldPercentInstitutions".equals(name)) {
                                    ks.heldPercentInstitutions = readFormattedValue(reader);
                                } else if ("shortRatio".equals(name)) {
                                    ks.shortRatio = readFormattedValue(reader);
                                } else if ("shortPercentOfFloat".equals(name)) {
                                    ks.shortPercentOfFloat = readFormattedValue(reader);
                                } else if ("beta".equals(name)) {
                                    ks.beta = readFormattedValue(reader);
                                } else if ("bookValue".equals(name)) {
                                    ks.bookValue = readFormattedValue(reader);
                                } else if ("priceToBook".equals(name)) {
                                    ks.priceToBook = readFormattedValue(reader);
                                } else if ("annualReportExpenseRatio".equals(name)) {
                                    ks.annualReportExpenseRatio = readFormattedValue(reader);
                                } else if ("ytdReturn".equals(name)) {
                                    ks.ytdReturn = readFormattedValue(reader);
                                } else if ("beta3Year".equals(name)) {
                                    ks.beta3Year = readFormattedValue(reader);
                                } else if ("totalAssets".equals(name)) {
                                    // The feed key "totalAssets" is stored in fundTotalAssets.
                                    ks.fundTotalAssets = readFormattedValue(reader);
                                } else if ("yield".equals(name)) {
                                    ks.yield = readFormattedValue(reader);
                                } else if ("threeYearAverageReturn".equals(name)) {
                                    ks.threeYearAverageReturn = readFormattedValue(reader);
                                } else if ("fiveYearAverageReturn".equals(name)) {
                                    ks.fiveYearAverageReturn = readFormattedValue(reader);
                                } else if ("priceToSalesTrailing12Months".equals(name)) {
                                    ks.priceToSalesTrailing12Months = readFormattedValue(reader);
                                } else if ("lastFiscalYearEnd".equals(name)) {
                                    ks.lastFiscalYearEnd = readFormattedValue(reader);
                                } else if ("nextFiscalYearEnd".equals(name)) {
                                    ks.nextFiscalYearEnd = readFormattedValue(reader);
                                } else if ("mostRecentQuarter".equals(name)) {
                                    ks.mostRecentQuarter = readFormattedValue(reader);
                                } else if ("earningsQuarterlyGrowth".equals(name)) {
                                    ks.earningsQuarterlyGrowth = readFormattedValue(reader);
                                } else if ("revenueQuarterlyGrowth".equals(name)) {
                                    ks.revenueQuarterlyGrowth = readFormattedValue(reader);
                                } else if ("netIncomeToCommon".equals(name)) {
                                    ks.netIncomeToCommon = readFormattedValue(reader);
                                } else if ("trailingEps".equals(name)) {
                                    ks.trailingEps = readFormattedValue(reader);
                                } else if ("forwardEps".equals(name)) {
                                    ks.forwardEps = readFormattedValue(reader);
                                } else if ("pegRatio".equals(name)) {
                                    ks.pegRatio = readFormattedValue(reader);
                                } else if ("lastSplitFactor".equals(name)) {
                                    ks.lastSplitFactor = readFormattedValue(reader);
                                } else if ("lastSplitDate".equals(name)) {
                                    ks.lastSplitDate = readFormattedValue(reader);
                                } else if ("enterpriseToRevenue".equals(name)) {
                                    ks.enterpriseToRevenue = readFormattedValue(reader);
                                } else if ("enterpriseToEbitda".equals(name)) {
                                    ks.enterpriseToEbitda = readFormattedValue(reader);
                                } else if ("52WeekChange".equals(name)) {
                                    // Key names that start with a digit, such as "52WeekChange",
                                    // are matched as plain strings and stored in
                                    // fiftyTwoWeekChange.
                                    ks.fiftyTwoWeekChange = readFormattedValue(reader);
                                } else if ("SandP52WeekChange".equals(name)) {
                                    ks.sAndP52WeekChange = readFormattedValue(reader);
                                } else if ("lastDividendValue".equals(name)) {
                                    ks.lastDividendValue = readFormattedValue(reader);
                                } else if ("lastDividendDate".equals(name)) {
                                    ks.lastDividendDate = readFormattedValue(reader);
                                } else if ("lastCapGain".equals(name)) {
                                    ks.lastCapGain = readFormattedValue(reader);
                                } else if ("annualHoldingsTurnover".equals(name)) {
                                    ks.annualHoldingsTurnover = readFormattedValue(reader);
                                } else {
                                    // Skips any statistic not listed above, whole.
                                    reader.skipValue();
                                }
                            }
                            // Closes defaultKeyStatistics. The loop then goes on to the remaining
                            // modules of the result element.
                            reader.endObject();
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                }
                reader.endObject();
            }
            reader.endObject();
        } catch (Exception e) {
            Log.e(TAG, "Error statistic info:" + e.getMessage(), e);
        } finally {
            if (conn != null)
                conn.disconnect();
        }
        // Runs after the finally, so a failed request still replaces the statistics with rows
        // built from the unfilled KeyStatistics. Rows for fields this parser never sets, such as
        // marketCap and trailingPE, show whatever KeyStatistics initialises them to.
        response.stock.statistics = buildStatisticsMap(ks);
        return response;
    }

    /**
     * Builds a new ApiResponse instead of using the shared app data, so only its quotes field is
     * set here.
     */
    public static ApiResponse fetchDefaultIndices() {
        ApiResponse response = new ApiResponse();
        // One request covers every listed symbol. Symbols the feed does not return produce no
        // Quote.
        List<Quote> qts = fetchQuotes("^GSPC,^DJI,^IXIC,^NYA,^XAX,^BUK100P,^RUT,^VIX,^FTSE,^GDAXI,^FCHI,^STOXX50E,^N100,^BFX,IMOEX.ME,^N225,^HSI,000001.SS,399001.SZ,^STI,^AXJO,^AORD,^BSESN,^JKSE,^KLSE,^NZ50,^KS11,^TWII,^GSPTSE,^BVSP,^MXX,^IPSA");
        // Adds a region to each returned quote through regionForSymbol, based on its rawSymbol.
        response.quotes = assignRegions(qts);
        return response;
    }

    /**
     * Returns a map of three lists: "V" has 9 rows, "F" has 22 and "T" has 27. Each row has a
     * label and a value, and a non-empty name starts a new group while "" continues the current
     * one. Values are taken straight from ks with no formatting.
     */
    private static Map<String, List<FinancialStatement>> buildStatisticsMap(KeyStatistics ks){
        FinancialStatement stm0;
        // A HashMap has no fixed iteration order, so readers should look lists up by key.
        Map<String, List<FinancialStatement>>map=new HashMap<>();
        List<FinancialStatement>valuations=new ArrayList<>();
        // stm0 is given a new object before each add, so earlier rows in the list are not changed.
        stm0=new FinancialStatement();
        // Only the first row of a group carries the group name in name. Its later rows set name to
        // "".
        stm0.name = "Valuation measures";
        stm0.label="Market cap (intra-day)";
        stm0.value=ks.marketCap;
        valuations.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Enterprise value";
        stm0.value=ks.enterpriseValue;
        valuations.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Trailing P/E";
        stm0.value=ks.trailingPE;
        valuations.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Forward P/E";
        stm0.value=ks.forwardPE;
        valuations.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="PEG ratio (5-yr expected)";
        stm0.value=ks.pegRatio;
        valuations.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Price/sales (ttm)";
        stm0.value=ks.priceToSalesTrailing12Months;
        valuations.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Price/book (mrq)";
        stm0.value=ks.priceToBook;
        valuations.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Enterprise value/revenue";
        stm0.value=ks.enterpriseToRevenue;
        valuations.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Enterprise value/EBITDA";
        stm0.value=ks.enterpriseToEbitda;
        valuations.add(stm0);

        // The valuation rows, market cap to EV/EBITDA, go under "V".
        map.put("V",valuations);

        List<FinancialStatement>financials=new ArrayList<>();
        stm0=new FinancialStatement();
        // The "F" list groups its rows under six headings: fiscal year, profitability, management
        // effectiveness, income, balance sheet and cash flow.
        stm0.name = "Fiscal year";
        stm0.label="Fiscal year ends";
        stm0.value=ks.lastFiscalYearEnd;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Most-recent quarter (mrq)";
        stm0.value=ks.mostRecentQuarter;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "Profitability";
        stm0.label="Profit Margin";
        stm0.value=ks.profitMargins;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Operating margin (ttm)";
        // operatingMargin, returnOnAssets, returnOnEquity and the other revenue, cash and debt
        // fields are not assigned in fetchKeyStatistics, so they show the KeyStatistics defaults.
        stm0.value=ks.operatingMargin;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "Management effectiveness";
        stm0.label="Return on assets (ttm)";
        stm0.value=ks.returnOnAssets;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Return on equity (ttm)";
        stm0.value=ks.returnOnEquity;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "IncomeStatement statement";
        stm0.label="Revenue (ttm)";
        stm0.value=ks.totalRevenue;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Revenue per share (ttm)";
        stm0.value=ks.revenuePerShare;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Quarterly revenue growth (yoy)";
        stm0.value=ks.quarterlyRevenueGrowth;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Gross profit (ttm)";
        stm0.value=ks.grossProfit;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="EBITDA";
        stm0.value=ks.ebitda;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Net income avi to common (ttm)";
        stm0.value=ks.netIncomeToCommon;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Diluted EPS (ttm)";
        // The diluted EPS row shows trailingEps, which the parser reads from "trailingEps".
        stm0.value=ks.trailingEps;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Quarterly earnings growth (yoy)";
        stm0.value=ks.earningsQuarterlyGrowth;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "Balance sheet";
        stm0.label="Total cash (mrq)";
        stm0.value=ks.totalCash;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Total cash per share (mrq)";
        stm0.value=ks.totalCashPerShare;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Total debt (mrq)";
        stm0.value=ks.totalDebt;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Total debt/equity (mrq)";
        stm0.value=ks.debtToEquity;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Current ratio (mrq)";
        stm0.value=ks.currentRatio;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Book value per share (mrq)";
        // The book value per share row shows the parsed "bookValue".
        stm0.value=ks.bookValue;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "Cash flow statement";
        stm0.label="Operating cash flow (ttm)";
        stm0.value=ks.operatingCashFlow;
        financials.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Levered free cash flow (ttm)";
        stm0.value=ks.leveredFreeCashFlow;
        financials.add(stm0);

        // Stores the 22 financial rows under "F".
        map.put("F",financials);

        List<FinancialStatement>tradings=new ArrayList<>();

        stm0=new FinancialStatement();
        stm0.name = "Stock price history";
        stm0.label="Beta";
        // Trading rows start with beta and the two 52-week change values, which are read from the
        // feed. The high/low and moving-average fields that follow are not set by the parser.
        stm0.value=ks.beta;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="52-week change";
        stm0.value=ks.fiftyTwoWeekChange;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="S&P500 52-week change";
        stm0.value=ks.sAndP52WeekChange;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="52-week high";
        stm0.value=ks.fiftyTwoWeekHigh;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="52-week low";
        stm0.value=ks.fiftyTwoWeekLow;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="50-day moving average";
        stm0.value=ks.fiftyDayMovingAverage;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="200-day moving average";
        stm0.value=ks.twoHundredDayMovingAverage;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        // A new group starts here, because name is not empty.
        stm0.name = "Share statistics";
        stm0.label="Avg vol (3-month)";
        stm0.value=ks.avgVolume3Month;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Avg vol (10-day)";
        stm0.value=ks.avgVolume10Day;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Shares outstanding";
        stm0.value=ks.sharesOutstanding;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Float";
        // The float row uses the parsed "floatShares" value.
        stm0.value=ks.floatShares;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="% held by insiders";
        stm0.value=ks.heldPercentInsiders;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="% held by institutions";
        stm0.value=ks.heldPercentInstitutions;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Shares short";
        stm0.value=ks.sharesShort;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Short ratio";
        stm0.value=ks.shortRatio;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Short % of float";
        stm0.value=ks.shortPercentOfFloat;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Shares short (prior month) ";
        stm0.value=ks.sharesShortPriorMonth;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        // The last group covers dividends and splits. Only the split factor and split date are
        // filled by fetchKeyStatistics.
        stm0.name = "Dividends & splits";
        stm0.label="Forward annual dividend rate";
        stm0.value=ks.forwardAnnualDividendRate;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Forward annual dividend yield";
        stm0.value=ks.forwardAnnualDividendYield;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Trailing annual dividend rate";
        stm0.value=ks.trailingAnnualDividendRate;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Trailing annual dividend yield";
        stm0.value=ks.trailingAnnualDividendYield;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="5-year average dividend yield";
        stm0.value=ks.fiveYearAverageDividendYield;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Payout ratio";
        stm0.value=ks.payoutRatio;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Dividend date";
        stm0.value=ks.dividendDate;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Ex-dividend date";
        stm0.value=ks.exDividendDate;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Last split factor (new per old)";
        stm0.value=ks.lastSplitFactor;
        tradings.add(stm0);

        stm0=new FinancialStatement();
        stm0.name = "";
        stm0.label="Last split date";
        stm0.value=ks.lastSplitDate;
        tradings.add(stm0);

        // Stores the 27 trading rows under "T". All three keys are always present in the returned
        // map.
        map.put("T", tradings);
        return map;
    }

    /**
     * Sets region on each quote in place and returns the same list instance, not a copy. A quote
     * whose rawSymbol was never set passes that value to regionForSymbol, where a null value
     * throws.
     */
    private static List<Quote> assignRegions(List<Quote> qts) {
        for (Quote q : qts) {
            // The region is derived from rawSymbol, so "^N225" gets "Japan".
            q.region = regionForSymbol(q.rawSymbol);
        }
        return qts;
    }
}
