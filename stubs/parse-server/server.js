// Stands in for the app's hosted Parse backend and its location-check web service:
// parse-server (config.json) mounted at /parse, plus GET /authorized on the same port.
// /authorized answers {"authorised": <bool>, "message": <string>} from the Parse Config
// parameters "authorised" (default true) and "authorisedMessage" (default ""), read with the
// master key at each request; flip them with PUT /parse/config and the master key.
'use strict';
const path = require('path');

process.chdir(__dirname); // before parse-server loads: its logs go to ./logs, its files to ./files
const express = require('express');
const { ParseServer } = require('parse-server');
const { _comment, ...config } = require('./config.json');
config.cloud = path.resolve(__dirname, config.cloud);

async function main() {
  const server = new ParseServer(config);
  await server.start();

  const app = express();
  app.use(config.mountPath, server.app);

  app.get('/authorized', async (req, res) => {
    try {
      const cfg = await Parse.Config.get({ useMasterKey: true });
      const authorised = cfg.get('authorised');
      const message = cfg.get('authorisedMessage');
      res.json({
        authorised: authorised === undefined || authorised === null ? true : Boolean(authorised),
        message: message === undefined || message === null ? '' : String(message),
      });
    } catch (err) {
      res.status(500).json({ error: String(err && err.message ? err.message : err) });
    }
  });

  app.listen(config.port, config.host, () => {
    console.log(`parse-server ${config.appId} on ${config.serverURL}, location check on http://${config.host}:${config.port}/authorized`);
  });
}

main().catch((err) => { console.error(err); process.exit(1); });
