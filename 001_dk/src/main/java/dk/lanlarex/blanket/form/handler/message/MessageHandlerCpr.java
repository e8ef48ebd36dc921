/*
 * Delivers a message to a recipient identified by a CPR-style number by turning the subject and
 * body into a PDF, embedding it as Base64 in a JSON template and POSTing that JSON to an HTTP
 * endpoint. sendMessage chooses the endpoint and template, getJsonMessage asks getBase64encodedPDF
 * for the document, which has getPDF write a temporary file, then reads, encodes and normally
 * deletes it, and postJson finally sends the result. The three instance flags switch on console
 * tracing, keep the temporary PDFs, or bypass configuration lookup. The main method drives either
 * a dry run or a real send with sample data.
 */
package dk.lanlarex.blanket.form.handler.message;

import com.lowagie.text.Anchor;
import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Paragraph;
import com.lowagie.text.pdf.PdfWriter;

import dk.p2e.blanket.form.Command;
import dk.p2e.blanket.form.CommandFactory;
import dk.p2e.blanket.form.Policy;
import dk.lanlarex.util.RegexMatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Recognises recipients through RegexMatcher.isCprNr and delivers by HTTP instead of mail or SMS,
 * so a bad response surfaces as an exception from sendMessage.
 */
public class MessageHandlerCpr implements MessageHandler {

    /**
     * When true, sendMessage prints the endpoint and the full JSON body, including the Base64 PDF,
     * to standard output before posting.
     */
    boolean debugCommunication = false;
    /**
     * When false, the temporary PDF is left on disk and its absolute path is printed so it can be
     * inspected.
     */
    boolean deleteTempFiles = true;
    /**
     * When true, the built-in endpoint and template are used and no configuration is read; main
     * sets this for its live test.
     */
    boolean staticValues = false;

    /**
     * Accepts recipients given as a CPR number
     */
    @Override
    public boolean isCorrectType(String to) {
        // Delegates the whole decision to the shared pattern check, so the format accepted here is
        // whatever RegexMatcher.isCprNr defines.
        return RegexMatcher.isCprNr(to);
    }

    /**
     * Fallback endpoint, used directly with staticValues or passed as the default when
     * configuration is consulted.
     */
    static final String defaultEndpoint = "http://integration.example/api/metadata";
    static final String defaultTemplate = "{\n"
            + "  \"CPR\": \"@@CPR@@\",\n"
            + "  \"NAVN\": \"Eksempelafdelingen\",\n"
            + "  \"VEJNAVN\": \"Eksempelvej 1\",\n"
            + "  \"POSTNUMMER_BY\": \"1000 Eksempelby\",\n"
            + "  \"HOSP\": \"0000\",\n"
            + "  \"AFD\": \"000000\",\n"
            + "  \"GEOGRAFI\": \"EKSEMPEL\",\n"
            + "  \"BREVID\": \"Obst. oplysningsskema\",\n"
            + "  \"BRUGER\": \"example-user\",\n"
            + "  \"SYSTEM\": \"LANLAREX\",\n"
            + "  \"DOCUMENT\": \"@@DOCUMENT@@\"\n"
            + "}";

    /**
     * Sends the message as a PDF document to the configured e-Boks integration endpoint
     */
    @Override
    public boolean sendMessage(String to, String subject, String message) throws Exception {
        // Both values are chosen first so the JSON can be built from whichever template applies.
        String endpoint;
        String template;
        if (staticValues) {
            endpoint = defaultEndpoint;
            template = defaultTemplate;
        } else {
            // Configuration is read on each send, so changed settings take effect without
            // rebuilding the handler; the defaults are passed as the second argument of each
            // lookup.
            Command c = CommandFactory.getDefaultCommand(true);
            endpoint = c.getConfigurationValue("eboksIntegrationEndpoint", defaultEndpoint);
            template = c.getConfigurationValue("eboksIntegrationTemplate", defaultTemplate);
        }
        // Building the JSON creates, reads and normally deletes the temporary PDF before anything
        // is sent.
        String json = getJsonMessage(template, to, subject, message);
        // Tracing happens after the JSON exists so the printed body is exactly what postJson
        // receives.
        if (debugCommunication) {
            System.out.println("---------------------------------");
            System.out.println(endpoint);
            System.out.println("---------------------------------");
            System.out.println(json);
            System.out.println("---------------------------------");
        }
        // Any network failure or non-201 reply is thrown from here and leaves sendMessage without
        // reaching the return.
        postJson(endpoint, json);
        // Reaching this line means the endpoint answered 201, so the result is never false;
        // failure is reported only by exception.
        return true;
    }

    /**
     * Converts the message into well formated json
     */
    private String getJsonMessage(String template, String cpr, String subject, String message) throws FileNotFoundException, IOException {
        // The PDF is produced and encoded first because its Base64 text is one of the values
        // substituted into the template.
        String encodedMessage = getBase64encodedPDF(subject, message);
        // String.replace swaps every occurrence of each marker; Base64 text uses only letters,
        // digits, plus, slash and equals, so it fits inside a JSON string without escaping.
        return template.replace("@@CPR@@", cpr).replace("@@DOCUMENT@@", encodedMessage);
    }

    /**
     * Creates a PDF file and encodes the content as base 64.
     */
    private String getBase64encodedPDF(String subject, String message) throws FileNotFoundException, IOException {
        // getPDF returns the path of a freshly written file in the integration mail folder.
        String pdfPath = getPDF(subject, message);
        File originalFile = new File(pdfPath);
        String encodedBase64 = null;

        // try-with-resources closes the input stream before the finally block deletes the file.
        try (FileInputStream fileInputStreamReader = new FileInputStream(originalFile)) {
            // The buffer is sized to the file length so the whole PDF is loaded into memory for
            // encoding.
            byte[] bytes = new byte[(int) originalFile.length()];
            fileInputStreamReader.read(bytes);
            // Base64.encodeBase64 returns ASCII bytes, so converting them to a String yields the
            // text that goes into the JSON.
            encodedBase64 = new String(Base64.encodeBase64(bytes));
            return encodedBase64;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Runs on success and on failure, so the temporary PDF is removed even when reading or
            // encoding fails.
            if (deleteTempFiles) {
                originalFile.delete();
            } else {
                // Printing the path makes a kept file easy to find, for example during the dry run
                // in main.
                System.out.println(originalFile.getAbsolutePath());
            }
        }
    }

    /**
     * Creates a PDF file with the content of the message and returns the file path for the file
     */
    private String getPDF(String subject, String content) {
        // The name combines the configured folder with a millisecond timestamp, for example
        // folder/eboks_1700000000000.pdf.
        String file = Policy.folderIntegrationMail + "/" + "eboks_" + System.currentTimeMillis() + ".pdf";
        try {
            com.lowagie.text.Document document = new com.lowagie.text.Document();
            // The writer is attached before open so everything added to the document is written to
            // this file.
            PdfWriter.getInstance(document, new FileOutputStream(file));
            document.open();

            // Strip HTML tags such as <BR>
            content = content.replaceAll("<[^>]*>", "");
            // The subject becomes a 20-point bold Times heading, followed by one blank paragraph
            // as spacing.
            document.add(new Paragraph(subject, FontFactory.getFont("Times-Bold", 20, Font.BOLD)));  // Title in big
            document.add(new Paragraph(Chunk.NEWLINE));  // Empty line

            // Split the text in lines
            String[] lines = content.split("\n");
            // Each line is trimmed and classified in order: http links, www links, blank lines,
            // then plain text.
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();

                if (line.startsWith("http")) {
                    // Create link to the page, showing only the host part
                    Anchor a = new Anchor(line.split("//")[1].split("/")[0]);
                    // The full line stays the link target, so only the displayed text is
                    // shortened.
                    a.setReference(line);
                    document.add(a);
                } else if (line.startsWith("www.")) {
                    Anchor a = new Anchor(line.split("/")[0]);
                    a.setReference(line);
                    document.add(a);
                } else if (line.equals("")) {
                    // Blank lines, including those left where a line held only <br>, become empty
                    // paragraphs so paragraph spacing survives.
                    document.add(new Paragraph(Chunk.NEWLINE));
                } else {
                    // Add the line as a paragraph
                    document.add(new Paragraph(line));
                }
            }
            // Closing the document flushes the PDF to disk; the path is returned only after that
            // succeeds.
            document.close();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Any failure while building the PDF is printed and swallowed, and null is returned in
        // place of a path.
        return null;
    }

    /**
     * Sends the json as a Post Request to the system endpoint
     */
    private void postJson(String address, String content) throws Exception {
        // Create the HTTP calls object
        CloseableHttpClient httpClient = HttpClientBuilder.create().build();

        // Every exception in this block, including the non-201 one thrown below, is printed and
        // rethrown to the caller.
        try {
            // Build the post request
            HttpPost request = new HttpPost(address);
            // The request body is the complete JSON text produced by getJsonMessage.
            StringEntity params = new StringEntity(content);
            // The header declares the body as JSON for the receiving endpoint.
            request.addHeader("content-type", "application/json");
            request.setEntity(params);

            // Execute the requests and get the answer
            CloseableHttpResponse response = httpClient.execute(request);
            // Status code and reason are captured before the response is closed so they can be
            // reported and checked afterwards.
            int statusCode = response.getStatusLine().getStatusCode();
            String reason = response.getStatusLine().getReasonPhrase();
            // The reply status and reason are printed on every call, not only when
            // debugCommunication is set.
            System.out.println("EBox replied with: " + statusCode);
            System.out.println(reason);

            // Close the response stream
            response.close();
            // Only 201 Created counts as success; a 200 OK, for example, still throws with code
            // and reason in the message.
            if (statusCode != HttpStatus.SC_CREATED) {
                throw new Exception("EBox replied " + statusCode + ": " + reason);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            throw ex;
        } finally {
            // The client is closed whether the post succeeded or failed, and errors from closing
            // are ignored so they never replace the original exception.
            try {
                // Close the http call
                httpClient.close();
            } catch (Exception ee) {

            }
        }
    }

    /**
     * Test cases
     */
    public static void main(String args[]) {
        // The temporary PDFs for the test go to this local folder, because getPDF builds its path
        // from this static field.
        Policy.folderIntegrationMail = "C:/Temp";
        // false sends a real request; true only builds and prints the JSON.
        boolean doDryRun = false;
        try {
            MessageHandlerCpr m = new MessageHandlerCpr();

            if (doDryRun) {

                m.deleteTempFiles = false;
                // Builds the JSON from the default template with a sample number and keeps the PDF
                // on disk for inspection without contacting the endpoint.
                String j = m.getJsonMessage(defaultTemplate, "010101-1111", "Oplysningsskemaet - et fælles redskab for dig og os", testMessage2);
                System.out.println(j);

            } else {
                // Static values make the live test use the built-in endpoint and template instead
                // of configuration.
                m.staticValues = true;
                // Posts the sample message to the default endpoint; a non-201 reply ends up in the
                // catch below.
                m.sendMessage(cprNr, "Oplysningsskemaet - et fælles redskab for dig og os", testMessage2);
            }
        } catch (Exception ex) {
            // Any failure from either branch is logged at SEVERE level instead of ending main with
            // a stack trace.
            Logger.getLogger(MessageHandlerCpr.class.getName()).log(Level.SEVERE, null, ex);
        }

    }

    /**
     * Sample recipient number used by the live branch of main.
     */
    static String cprNr = "020202-2222";
    /**
     * Sample body in the <br>-tagged form; after tag stripping its link lines start with http,
     * which exercises the anchor branch in getPDF.
     */
    static String testMessage2 = "Kære Jane Example (For english version see below)\n"
            + "<br>\n"
            + "<br>Vi har modtaget en henvisning fra din egen læge. For at kunne give dig det bedste forløb i vores afdeling, vil vi gerne have uddybet de oplysninger, som din læge har sendt os. Vi sender dig derfor et link til et oplysningsskema med en række spørgsmål med relevans for din graviditet, fødsel og barsel, som vi håber, du vil udfylde hurtigst muligt. \n"
            + "<br>\n"
            + "<br>Dine svar giver os nemlig det bedste grundlag for at kunne planlægge dine besøg hos os med udgangspunkt i dine særlige behov \n"
            + "<br>\n"
            + "<br>Når vi har modtaget din besvarelse, vil vi vurdere, hvor og hvornår vi gerne vil tilse dig under graviditeten, og om der er særlige undersøgelser, du skal have udført. \n"
            + "<br>\n"
            + "<br>Vi vil også bruge dine svar, når du kommer til ultralydsundersøgelser og kontroller hos jordemoder og læge. Vi har erfaring for, at det kan sætte mange tanker i gang at udfylde oplysningsskemaet. Hvis du har lyst, er du velkommen til at dele disse tanker med din jordemoder, når I mødes. \n"
            + "<br>\n"
            + "<br>Det er frivilligt, om du vil udfylde oplysningsskemaet, ligesom du kan vælge at springe dele af skemaet over. Ønsker du ikke at udfylde skemaet, bedes du give vores visitationsenhed besked på intake@clinic.example\n"
            + "<br>Husk at oplyse navn og telefonnummer.\n"
            + "<br>\n"
            + "<br>Er du ikke længere gravid eller har du brug for hjælp til at gennemføre besvarelsen, kan du oplyse os om dette på skemaets første side. \n"
            + "<br>\n"
            + "<br>Det tager ca. 20-25 minutter at udfylde skemaet. \n"
            + "<br>Du starter besvarelsen her:\n"
            + "<br><a href='http://forms.example/LanlaRex/webinterface?oplysningsskema=000-0-placeholder'>http://forms.example/LanlaRex/webinterface?oplysningsskema=000-0-placeholder</a>\n"
            + "<br>\n"
            + "<br>Venlig hilsen \n"
            + "<br>Personalet på Eksempelafdelingen\n"
            + "<br>Eksempelklinikken \n"
            + "<br>\n"
            + "<br>Dear  Jane Example\n"
            + "<br> \n"
            + "<br>Your general practitioner has referred you to us for antenatal care and delivery. For us to give you the best service in our department, we would be grateful if you would provide us with some additional information. At the end of this letter, we have added a link to a voluntary questionnaire. This includes questions that are relevant to your antenatal care and delivery, which we hope you will fill in as soon as possible.\n"
            + "<br>\n"
            + "<br>Based on your response, we will plan where and when to see you during pregnancy. We will also assess whether you need extra examinations or tests. In this way, your responses will give us a basis to provide you with the best service, tailored to your special needs. \n"
            + "<br>\n"
            + "<br>Your ultrasound scans and visits to your midwife and doctor will also be based your responses, as they relate to the concerns that matters most to you. We know that completing the questionnaire might cause you to reflect, and we encourage you to share these reflections with your midwife when you meet.\n"
            + "<br>\n"
            + "<br>It is acceptable to skip questions that you do not want to answer.  If you do not want to complete the questionnaire, please inform us via email: intake@clinic.example \n"
            + "<br>Remember to provide name and telephone number.\n"
            + "<br>\n"
            + "<br>If you are no longer pregnant or if you need assistance to complete the questionnaire, you can inform us on the first page of the questionnaire.\n"
            + "<br>\n"
            + "<br>It approximately takes 20-25 minutes to complete the questionnaire.\n"
            + "<br>You can start the questionnaire here:\n"
            + "<br><a href='http://forms.example/LanlaRex/webinterface?oplysningsskema=000-0-placeholder'>http://forms.example/LanlaRex/webinterface?oplysningsskema=000-0-placeholder</a>\n"
            + "<br>\n"
            + "<br>Best wishes\n"
            + "<br>The Staff at the Example Department\n"
            + "<br>Example Clinic\n"
            + "<br>";

    /**
     * Plain-text variant separated by blank lines instead of <br> tags, which would use the
     * empty-line branch in getPDF.
     */
    final static String testMessage = "(For english version see below)\n"
            + "Kære gravide \n"
            + "\n"
            + "Vi har modtaget en henvisning fra din egen læge. For at kunne give dig det bedste forløb i vores afdeling, vil vi gerne have uddybet de oplysninger, som din læge har sendt os. Vi sender dig derfor et link til et oplysningsskema med en række spørgsmål med relevans for din graviditet, fødsel og barsel, som vi håber, du vil udfylde hurtigst muligt. \n"
            + "\n"
            + "Når vi har modtaget dine svar, vil vi vurdere, hvor og hvornår vi gerne vil tilse dig under graviditeten, og om der er særlige undersøgelser, du skal have udført. Dine svar giver os altså det bedste grundlag for at kunne planlægge dit graviditetsforløb med udgangspunkt i dine særlige behov\n"
            + "\n"
            + "Vi vil også bruge dine svar, når du kommer til ultralydsundersøgelser og kontroller hos jordemoder og læge. Dine svar gør det lettere at tage udgangspunkt i netop dét, der har størst betydning for dig. Vi har erfaring for, at det kan sætte mange tanker i gang at udfylde oplysningsskemaet. Hvis du har lyst, er du velkommen til at dele disse tanker med din jordemoder, når I mødes. \n"
            + "\n"
            + "Fakta om besvarelsen:\n"
            + "- Det tager ca. 20-25 minutter at udfylde skemaet. \n"
            + "- Har du født før, kan din tidligere vandrejournal og en kopi af fødselsforløbet være dig en hjælp under besvarelsen.\n"
            + "- Det kan være en fordel, hvis du har talt med din familie om eventuelle sygdomme i familien, inden du starter besvarelsen.  \n"
            + "\n"
            + "Det er frivilligt, om du vil udfylde oplysningsskemaet, ligesom du kan vælge at springe dele af skemaet over. Hører vi ikke andet fra dig, vil vi kontakte dig telefonisk, hvis vi ikke har modtaget dine svar indenfor to hverdage. \n"
            + "\n"
            + "Er du ikke længere gravid eller har du brug for hjælp til at gennemføre besvarelsen, kan du oplyse os om dette på skemaets første side.\n"
            + "\n"
            + "Du starter besvarelsen her:\n"
            + "<a href='http://forms-test.example/LanlaRex/webinterface?oplysningsskema=000-0-placeholder'>http://forms-test.example/LanlaRex/webinterface?oplysningsskema=000-0-placeholder</a>\n"
            + "\n"
            + "Venlig hilsen \n"
            + "Personalet på Eksempelafdelingen\n"
            + "Eksempelklinikken \n"
            + "\n"
            + "Dear expecting mother\n"
            + " \n"
            + "We have received a referral from your general practitioner. In order to give you the best services in our department, we hope that you will provide us with some additional information. We therefore send you a link to a questionnaire including questions relevant to your pregnancy, birth and maternity, which we hope you will fill in as soon as possible.\n"
            + "\n"
            + "Based on your response, we will plan where and when to see you during pregnancy. We will also assess whether you need extra examinations or tests during pregnancy. In this way your responses give us a basis for providing you with the best service tailored to your special needs. \n"
            + "\n"
            + "Your ultrasound scans and visits at midwife and doctor will also take their starting point in your responses, as your responses enable us to base our antenatal consultations on concerns that matters the most to you.\n"
            + "We know that filling in the questionnaire might start a lot of reflections. Feel free to share these reflections with your midwife when you meet.\n"
            + "\n"
            + "Before you start:\n"
            + "- It approximately takes 20-25 minutes to fill out the questionnaire.\n"
            + "- If it is not your first pregnancy, a copy of your medical record from previous pregnancies might be helpful. \n"
            + "- It might be a good idea to ask your and the biological father?s relatives about any familial diseases.\n"
            + "\n"
            + "It is voluntary to fill out the questionnaire. It is also possible to skip questions that you do not want to answer. However, if we have not heard from you within two weekdays, we will try to contact you on your telephone. \n"
            + "\n"
            + "If you are no longer pregnant or if you need assistance for filling out the questionnaire, you can inform us on the first page of the questionnaire. \n"
            + "\n"
            + "You will start the questionnaire here:\n"
            + " <a href='http://forms-test.example/LanlaRex/webinterface?oplysningsskema=000-0-placeholder'>http://forms-test.example/LanlaRex/webinterface?oplysningsskema=000-0-placeholder</a>\n"
            + "\n"
            + "Best regards\n"
            + "The staff at the Example Department\n"
            + "Example Clinic";
}
