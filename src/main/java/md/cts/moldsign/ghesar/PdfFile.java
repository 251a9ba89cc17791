/*
 * Loads a PDF from disk into memory, parses it, and records one SigInfo per signature field. open
 * must run before the other accessors, since they read the reader, document and signature utility
 * it sets. Each SigInfo is parsed as it is built and appended to signList in the order the
 * signature utility returns names. close releases the document and reader and resets every field,
 * so hasSignature reports false afterwards.
 */
package md.cts.moldsign.ghesar;

import com.itextpdf.kernel.pdf.PdfDocument;
import com.itextpdf.kernel.pdf.PdfReader;
import com.itextpdf.signatures.PdfPKCS7;
import com.itextpdf.signatures.SignatureUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import md.cts.moldsign.pdf.PdfReading;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Opens, reads and collects a file's signature data.
 */
public final class PdfFile {
  private static final Logger logger = LoggerFactory.getLogger(PdfFile.class);
  /**
   * Holds parsed signatures in signature-name order; open only appends, so close is what empties
   * it.
   */
  public final List<SigInfo> signList = new ArrayList<>();
  private String fileName;
  private List<String> signatureNames;
  private PdfReader reader;
  private PdfDocument pdfDoc;
  private SignatureUtil signUtil;
  private byte[] document;

  /** Returns a copy of the document bytes. */
  public byte[] getDocumentBytes() {
    // Cloning keeps callers from changing the bytes that back the parsed document.
    return document.clone();
  }

  public InputStream extractRevision(String signatureName) {
    return signUtil.extractRevision(signatureName);
  }


  public boolean hasSignature() {
    // The list is null before open and after close, so both cases count as unsigned.
    return signatureNames != null && !signatureNames.isEmpty();
  }

  public String getFileName() {
    // Drops directories, so "/tmp/in/doc.pdf" gives "doc.pdf".
    return new File(fileName).getName();
  }

  public boolean open(String fileName) throws IOException {
    this.fileName = fileName;
    final Path path = Path.of(fileName);
    // Reject files above 128 MiB before reading the whole file into memory.
    if (Files.size(path) > 128L * 1024 * 1024) {
      throw new IOException("PDF exceeds verification size limit");
    }
    document = Files.readAllBytes(path);
    // The lambda needs an effectively final local, since the field itself is reassigned.
    final byte[] snapshot = document;
    // The reader is built from the bytes already read, so the file is not opened a second time.
    this.pdfDoc = PdfReading.open(() -> new PdfReader(new ByteArrayInputStream(snapshot)));
    this.reader = pdfDoc.getReader();
    this.signUtil = new SignatureUtil(pdfDoc);
    this.signatureNames = signUtil.getSignatureNames();


    if (!signatureNames.isEmpty()) {
      for (String signatureName : signatureNames) {
        final PdfPKCS7 pkcs7 = signUtil.readSignatureData(signatureName);
        // A later revision appended after this signature makes this false.
        boolean whole = signUtil.signatureCoversWholeDocument(signatureName);
        final SigInfo sig = new SigInfo(signatureName, pkcs7, whole);
        sig.parse();
        signList.add(sig);
      }
    }
    // Failures surface as exceptions, so a normal return always reports true.
    return true;
  }

  public void close() {
    if (pdfDoc != null)
      pdfDoc.close();
    if (reader != null) {
      try {
        reader.close();
      } catch (IOException ex) {
        logger.error("", ex);
      }
    }
    fileName = null;
    document = null;
    signUtil = null;
    pdfDoc = null;
    reader = null;
    signatureNames = null;
    this.signList.clear();
  }

  /**
   * Check if the last signature covers the whole document (no modifications done
   * after that).
   *
   * @return true if there is at least one signature and the last one signed the
   *         whole document.
   */
  public boolean getLastSigWhole() {
    boolean whole = false;
    // With three signatures last is 2; with none it is -1 and the method returns false.
    final int last = signList.size() - 1;
    if (last >= 0) {
      whole = signList.get(last).whole;
    }
    return whole;
  }
}
