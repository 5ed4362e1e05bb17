// Stands in for the app's Amazon S3 bucket: npm s3rver (installed by ../parse-server/package.json)
// on 127.0.0.1:4568, path-style, data under ./data, bucket "gossip-bucket" created at start.
// Objects are readable by plain GET at http://127.0.0.1:4568/gossip-bucket/<key>.
// Access key / secret: S3RVER / S3RVER (s3rver's built-in account; an unknown key is refused).
// Signatures are not checked: s3rver 3.7.1 does not compute V4 ones, and its V2 check leaves out
// the Date header the AWS SDKs sign, so allowMismatchedSignatures is on.
'use strict';
const path = require('path');
const { Readable, Transform } = require('stream');
const S3rver = require(path.join(__dirname, '..', 'parse-server', 'node_modules', 's3rver'));

const HOST = process.env.S3_HOST || '127.0.0.1';
const PORT = Number(process.env.S3_PORT || 4568);
const BUCKET = process.env.S3_BUCKET || 'gossip-bucket';

// The AWS SDKs send V4-signed PUTs as "aws-chunked" bodies
// (<hex size>;chunk-signature=<sig>\r\n<data>\r\n ... 0;chunk-signature=<sig>\r\n\r\n).
// s3rver would store that framing as the object, so strip it before s3rver sees the body.
function awsChunkDecoder() {
  let buf = Buffer.alloc(0);
  let state = 'header'; // header -> data -> crlf -> header ... -> done
  let remaining = 0;
  return new Transform({
    transform(piece, enc, cb) {
      buf = Buffer.concat([buf, piece]);
      while (state !== 'done') {
        if (state === 'header') {
          const eol = buf.indexOf('\r\n');
          if (eol < 0) break;
          remaining = parseInt(buf.slice(0, eol).toString('latin1').split(';')[0], 16) || 0;
          buf = buf.slice(eol + 2);
          state = remaining > 0 ? 'data' : 'done';
        } else if (state === 'data') {
          if (buf.length === 0) break;
          const take = Math.min(remaining, buf.length);
          this.push(buf.slice(0, take));
          buf = buf.slice(take);
          remaining -= take;
          if (remaining === 0) state = 'crlf';
        } else { // crlf after a chunk's data
          if (buf.length < 2) break;
          buf = buf.slice(2);
          state = 'header';
        }
      }
      if (state === 'done') buf = Buffer.alloc(0);
      cb();
    },
  });
}

function unchunk(req) {
  const sha = String(req.headers['x-amz-content-sha256'] || '');
  const enc = String(req.headers['content-encoding'] || '');
  if (!sha.startsWith('STREAMING-') && !enc.includes('aws-chunked')) return;
  const decoded = req.headers['x-amz-decoded-content-length'];
  if (decoded !== undefined) req.headers['content-length'] = String(decoded);
  const rest = enc.split(',').map((s) => s.trim()).filter((s) => s && s !== 'aws-chunked');
  if (rest.length) req.headers['content-encoding'] = rest.join(','); else delete req.headers['content-encoding'];
  const decoder = awsChunkDecoder();
  req.on('error', (e) => decoder.destroy(e));
  Readable.prototype.pipe.call(req, decoder);
  req.pipe = (dest, opts) => decoder.pipe(dest, opts);
}

async function main() {
  const server = new S3rver({
    address: HOST,
    port: PORT,
    directory: path.join(__dirname, 'data'),
    vhostBuckets: false,
    allowMismatchedSignatures: true,
    silent: false,
    configureBuckets: [{ name: BUCKET }],
  });
  const http = await server.run().then(() => server.httpServer);
  http.prependListener('request', unchunk);
  console.log(`s3rver listening on http://${HOST}:${PORT}, bucket ${BUCKET}, data ${path.join(__dirname, 'data')}`);
  const stop = () => server.close().finally(() => process.exit(0));
  process.on('SIGTERM', stop);
  process.on('SIGINT', stop);
}

main().catch((err) => { console.error(err); process.exit(1); });
