/*
 * Part of the stand-in for the signing service (see SigningService): safe delete, which overwrites
 * a file in place and then deletes it.
 */
package signingservice;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.Arrays;

import md.cts.moldsign.transferobjects.models.SafeDeleteInputModel;
import md.cts.moldsign.transferobjects.models.SafeDeleteResponseModel;

final class SafeDeleteJobs {

    private static final SecureRandom random = new SecureRandom();

    private SafeDeleteJobs() {
    }

    static void register(SigningService service) {
        service.register("/delete", SafeDeleteInputModel.class, SafeDeleteJobs::delete, false);
    }

    private static SafeDeleteResponseModel delete(SafeDeleteInputModel input) throws ServiceError {
        final Path file = Path.of(input.getFile());
        if (!Files.isRegularFile(file)) {
            throw new ServiceError("exception.delete.file_not_found", "The file does not exist: " + file);
        }
        final int passes = switch (String.valueOf(input.getAlgorithm())) {
            case "PeterGutmann" -> 35;
            case "DoD3" -> 3;
            case "DoD7" -> 7;
            case "PseudoRandomNumber" -> input.getNrRetries();
            default -> throw new ServiceError("exception.delete.unknown_method",
                    "Unknown deletion method: " + input.getAlgorithm());
        };
        final boolean randomOnly = "PseudoRandomNumber".equals(input.getAlgorithm());
        try {
            try (RandomAccessFile out = new RandomAccessFile(file.toFile(), "rws")) {
                final byte[] buffer = new byte[(int) Math.min(out.length(), 1 << 16)];
                for (int pass = 0; pass < passes; pass++) {
                    out.seek(0);
                    for (long left = out.length(); left > 0; left -= buffer.length) {
                        // Fixed passes alternate zeros and ones; every third pass, and every pass
                        // of PseudoRandomNumber, is random bytes.
                        if (randomOnly || pass % 3 == 2) {
                            random.nextBytes(buffer);
                        } else {
                            Arrays.fill(buffer, pass % 3 == 0 ? (byte) 0x00 : (byte) 0xFF);
                        }
                        out.write(buffer, 0, (int) Math.min(left, buffer.length));
                    }
                }
            }
            Files.delete(file);
        } catch (IOException ex) {
            throw new ServiceError("exception.delete.failed", "The file could not be overwritten or deleted: " + ex.getMessage());
        }
        final SafeDeleteResponseModel response = new SafeDeleteResponseModel();
        response.setFile(file.toString());
        return response;
    }
}
