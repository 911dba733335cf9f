#!/usr/bin/env python3
"""REPLACEMENT of CarePayroll's web API, for running and testing the app on this machine.

Usage: python3 stubs/api_server.py PORT   (serves http://127.0.0.1:PORT/)

Python 3 standard library only. It serves the calls the app makes, keeps what it is sent in
memory while it runs, and computes every answer from that. Mail and SMS are stood in for by
printing each message on standard output (sign-in and reset codes among them). The bank side
(Providus) is a plain STAND-IN inside this file: a Test/Live mode, activation, one virtual
account whose wallet payments debit, and transfers; no money moves anywhere.
"""
import json
import re
import secrets
import sys
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

PROVIDUS_BANK_CODE = "101"      # transfers to other banks stay Pending until requeried
SANDBOX_FUNDING = 50_000_000.0  # what the Test sandbox credits to a new wallet
EMPLOYEE_PENSION, EMPLOYER_PENSION = 0.08, 0.10  # shares of the base salary
GRADE_EARNINGS = ("incentive", "bonus", "commission", "birthdayPayment", "childBirthPayment")


class ApiError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def now():
    return datetime.now(timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def money(value):
    return round(value + 0.0, 2)


def mask(value):
    return "" if not value else "*" * max(len(value) - 4, 0) + value[-4:]


def number(body, key, default=0.0):
    try:
        return float(body.get(key, default))
    except (TypeError, ValueError):
        raise ApiError(400, f"{key} must be a number.")


def text(body, key, label=None):
    value = str(body.get(key) or "").strip()
    if label and not value:
        raise ApiError(400, f"{label} is required.")
    return value


class Store:
    def __init__(self):
        self.company = {"name": "CarePayroll Demo Ltd", "publicId": "CMP-7Q4K2M", "email": "payroll@carepay.example",
                        "phone": "+2348030000100", "address": "12 Marina Road, Lagos Island, Lagos, Nigeria"}
        self.users = {
            "admin": {"password": "Admin#Payroll2026", "role": "PayrollAdmin", "twoFactor": False,
                      "email": "admin@carepay.example", "phone": "+2348030000001"},
            "approver": {"password": "Approve#Payroll2026", "role": "FinanceApprover", "twoFactor": True,
                         "email": "approver@carepay.example", "phone": "+2348030000002"},
        }
        self.tokens, self.pending_2fa, self.reset_codes = {}, {}, {}
        self.ids = {}
        self.departments, self.grades, self.components, self.assignments = {}, {}, {}, {}
        self.employees, self.periods, self.runs, self.batches, self.schedules = {}, {}, {}, {}, {}
        self.transactions = []
        self.bank = {"mode": "Test", "activated": set(), "account": None, "balance": 0.0}

    def new_id(self, kind):
        self.ids[kind] = self.ids.get(kind, 0) + 1
        return self.ids[kind]

    def get(self, table, key, label):
        item = table.get(int(key))
        if item is None:
            raise ApiError(404, f"{label} {key} was not found.")
        return item

    # ---- notices: the stand-in for mail and SMS -------------------------------------------
    @staticmethod
    def send(user, subject, message):
        print(f"[mail] to {user['email']}: {subject}: {message}", flush=True)
        print(f"[sms] to {user['phone']}: {message}", flush=True)

    def find_user(self, identity):
        identity = identity.strip().lower()
        for name, user in self.users.items():
            if identity in (name.lower(), user["email"].lower()):
                return name, user
        return None, None

    def issue(self, name):
        token = secrets.token_urlsafe(32)
        self.tokens[token] = name
        user = self.users[name]
        return {"token": token, "username": name, "role": user["role"], "companyPublicId": self.company["publicId"]}

    def set_password(self, name, password):
        if len(password) < 12:
            raise ApiError(400, "The new password must have at least 12 characters.")
        self.users[name]["password"] = password
        for token in [t for t, owner in self.tokens.items() if owner == name]:
            del self.tokens[token]
        self.send(self.users[name], "Security notice", "Your CarePayroll password was changed. Sign in again.")

    # ---- auth --------------------------------------------------------------------------------
    def login(self, user, body, q):
        name, account = self.find_user(text(body, "username"))
        if not account or account["password"] != body.get("password"):
            # 400, not 401: the JDK's HttpURLConnection, which the app uses under Robolectric, can't
            # read a 401 answer to a streamed request body.
            raise ApiError(400, "Invalid username or password.")
        if not account["twoFactor"]:
            return self.issue(name)
        temp, code = secrets.token_urlsafe(24), f"{secrets.randbelow(10**6):06d}"
        self.pending_2fa[temp] = (name, code)
        self.send(account, "Sign-in code", f"Your CarePayroll sign-in code is {code}")
        return {"requires2FA": True, "tempSessionToken": temp, "message": "Enter the code sent to your email."}

    def verify_2fa(self, user, body, q):
        pending = self.pending_2fa.get(text(body, "tempSessionToken"))
        if not pending or pending[1] != text(body, "code"):
            raise ApiError(400, "Invalid or expired verification code.")
        del self.pending_2fa[text(body, "tempSessionToken")]
        return self.issue(pending[0])

    def forgot_password(self, user, body, q):
        identity = text(body, "usernameOrEmail", "Username or email")
        name, account = self.find_user(identity)
        if account:
            code = f"{secrets.randbelow(10**6):06d}"
            self.reset_codes[name] = code
            self.send(account, "Password reset", f"Your CarePayroll reset code is {code}")
        return {"message": "If the account exists, the reset code was sent by email and SMS.", "username": name or identity}

    def reset_password(self, user, body, q):
        name, account = self.find_user(text(body, "usernameOrEmail"))
        if not account or not self.reset_codes.get(name) or self.reset_codes[name] != text(body, "resetCode"):
            raise ApiError(400, "Invalid or expired reset code.")
        self.set_password(name, str(body.get("newPassword") or ""))
        del self.reset_codes[name]
        return {"message": "Password reset. Sign in with the new password."}

    def change_password(self, user, body, q):
        if self.users[user]["password"] != body.get("currentPassword"):
            raise ApiError(400, "The current password is incorrect.")
        self.set_password(user, str(body.get("newPassword") or ""))
        return {"message": "Password changed. Sign in again with the new password."}

    def profile(self, user, body, q):
        return self.company

    # ---- staff, departments, grades, pay components -----------------------------------------
    def list_departments(self, user, body, q):
        return list(self.departments.values())

    def create_department(self, user, body, q):
        code, name = text(body, "code", "Department code").upper(), text(body, "name", "Department name")
        if any(d["code"] == code for d in self.departments.values()):
            raise ApiError(409, f"Department code {code} already exists.")
        item = {"id": self.new_id("department"), "code": code, "name": name, "costCenter": text(body, "costCenter")}
        self.departments[item["id"]] = item
        return item

    def list_grades(self, user, body, q):
        return list(self.grades.values())

    def save_grade(self, user, body, q, gid=None):
        grade = {"gradeName": text(body, "gradeName", "Grade name")}
        for key in ("basicSalary", "netSalary", "taxRate", "deduction") + GRADE_EARNINGS:
            grade[key] = number(body, key)
        if grade["basicSalary"] <= 0:
            raise ApiError(400, "Basic salary must be greater than zero.")
        if not 0 <= grade["taxRate"] <= 100:
            raise ApiError(400, "Tax rate must be between 0 and 100.")
        if any(g["gradeName"].lower() == grade["gradeName"].lower() and g["id"] != gid for g in self.grades.values()):
            raise ApiError(409, f"A grade named {grade['gradeName']} already exists.")
        if gid:
            self.get(self.grades, gid, "Grade")
        grade["id"] = gid or self.new_id("grade")
        self.grades[grade["id"]] = grade
        return grade

    def update_grade(self, user, body, q, gid):
        return self.save_grade(user, body, q, int(gid))

    def delete_grade(self, user, body, q, gid):
        grade = self.get(self.grades, gid, "Grade")
        del self.grades[grade["id"]]
        return {"message": f"Grade {grade['gradeName']} deleted."}

    def list_components(self, user, body, q):
        return list(self.components.values())

    def create_component(self, user, body, q):
        code = text(body, "code", "Code").upper()
        if any(c["code"] == code for c in self.components.values()):
            raise ApiError(409, f"Pay component {code} already exists.")
        item = {"id": self.new_id("component"), "code": code, "name": text(body, "name", "Name"),
                "type": text(body, "type") or "Earning", "calculationType": text(body, "calculationType") or "FixedAmount",
                "defaultAmount": number(body, "defaultAmount"), "rate": number(body, "rate", 100),
                "isTaxable": bool(body.get("isTaxable", True)), "isPensionable": bool(body.get("isPensionable", False)),
                "isActive": bool(body.get("isActive", True))}
        self.components[item["id"]] = item
        return item

    def list_employees(self, user, body, q):
        page, size = int(q.get("page", ["1"])[0]), int(q.get("pageSize", ["50"])[0])
        items = list(self.employees.values())
        return {"items": items[(page - 1) * size: page * size], "totalCount": len(items), "page": page, "pageSize": size}

    def save_employee(self, user, body, q, eid=None):
        number_ = text(body, "employeeNumber", "Staff number")
        if any(e["employeeNumber"].lower() == number_.lower() and e["id"] != eid for e in self.employees.values()):
            raise ApiError(409, f"Staff number {number_} is already in use.")
        self.get(self.departments, body.get("departmentId") or 0, "Department")
        old = self.get(self.employees, eid, "Staff member") if eid else {"structureId": None}
        item = dict(old, employeeNumber=number_, firstName=text(body, "firstName", "First name"),
                    lastName=text(body, "lastName", "Last name"), hireDate=text(body, "hireDate", "Hire date"),
                    departmentId=int(body["departmentId"]), baseSalary=number(body, "baseSalary"),
                    status=text(body, "status") or "Active")
        for key in ("middleName", "email", "phone", "jobTitle", "bankName", "bankCode", "bankAccountNumber",
                    "taxIdentifier", "pensionIdentifier"):
            item[key] = text(body, key)
        if item["baseSalary"] <= 0:
            raise ApiError(400, "Monthly base salary must be greater than zero.")
        item["id"] = eid or self.new_id("employee")
        self.employees[item["id"]] = item
        return item

    def update_employee(self, user, body, q, eid):
        return self.save_employee(user, body, q, int(eid))

    def apply_structure(self, user, body, q, eid):
        employee = self.get(self.employees, eid, "Staff member")
        grade = self.get(self.grades, body.get("structureId") or 0, "Grade")
        override = number(body, "baseSalaryOverride")
        employee.update(structureId=grade["id"], jobTitle=grade["gradeName"],
                        baseSalary=override if override > 0 else grade["basicSalary"])
        return employee

    def employee_components(self, user, body, q, eid):
        self.get(self.employees, eid, "Staff member")
        return [{"assignment": a, "component": self.components[a["payComponentId"]]}
                for a in self.assignments.values() if a["employeeId"] == int(eid)]

    def assign_component(self, user, body, q, eid):
        self.get(self.employees, eid, "Staff member")
        component = self.get(self.components, body.get("payComponentId") or 0, "Pay component")
        amount = number(body, "amount")
        if amount <= 0:
            raise ApiError(400, "The amount must be greater than zero.")
        item = next((a for a in self.assignments.values()
                     if a["employeeId"] == int(eid) and a["payComponentId"] == component["id"]), None)
        if item is None:
            item = {"id": self.new_id("assignment"), "employeeId": int(eid), "payComponentId": component["id"]}
            self.assignments[item["id"]] = item
        item.update(amount=amount, rate=number(body, "rate", 100), isActive=bool(body.get("isActive", True)))
        return item

    def remove_component(self, user, body, q, eid, aid):
        item = self.get(self.assignments, aid, "Assignment")
        if item["employeeId"] != int(eid):
            raise ApiError(404, f"Assignment {aid} was not found.")
        del self.assignments[item["id"]]
        return {"message": "Individual component removed."}

    # ---- payroll -----------------------------------------------------------------------------
    def list_periods(self, user, body, q):
        return sorted(self.periods.values(), key=lambda p: -p["id"])

    def create_period(self, user, body, q):
        item = {"name": text(body, "name", "Period name")}
        for key, label in (("startDate", "Start date"), ("endDate", "End date"), ("payDate", "Pay date")):
            item[key] = text(body, key, label)
            try:
                datetime.strptime(item[key], "%Y-%m-%d")
            except ValueError:
                raise ApiError(400, f"{label} must be a date in the form YYYY-MM-DD.")
        if item["endDate"] < item["startDate"]:
            raise ApiError(400, "The end date is before the start date.")
        item.update(id=self.new_id("period"), frequency=text(body, "frequency") or "Monthly", status="Open")
        self.periods[item["id"]] = item
        return item

    def close_period(self, user, body, q, pid):
        period = self.get(self.periods, pid, "Payroll period")
        if period["status"] != "Paid":
            raise ApiError(400, "Only a paid payroll period can be closed.")
        period["status"] = "Closed"
        return period

    def line(self, employee):
        grade = self.grades.get(employee.get("structureId") or 0) or {}
        base = employee["baseSalary"]
        earnings = {key: grade.get(key, 0.0) for key in GRADE_EARNINGS if grade.get(key)}
        untaxed = 0.0
        for a in self.assignments.values():
            component = self.components[a["payComponentId"]]
            if a["employeeId"] == employee["id"] and a["isActive"] and component["isActive"]:
                earnings[component["code"]] = earnings.get(component["code"], 0.0) + a["amount"] * a["rate"] / 100
                untaxed += 0 if component["isTaxable"] else a["amount"] * a["rate"] / 100
        gross = base + sum(earnings.values())
        pension = base * EMPLOYEE_PENSION
        tax = (gross - pension - untaxed) * grade.get("taxRate", 0.0) / 100
        other = grade.get("deduction", 0.0)
        department = self.departments.get(employee["departmentId"], {})
        return {"employeeId": employee["id"], "employeeNumber": employee["employeeNumber"],
                "employeeName": " ".join(filter(None, (employee["firstName"], employee["middleName"], employee["lastName"]))),
                "department": department.get("name", ""), "jobTitle": employee["jobTitle"],
                "baseSalary": money(base), "earnings": {k: money(v) for k, v in earnings.items()}, "grossPay": money(gross),
                "incomeTax": money(tax), "employeePension": money(pension), "otherDeductions": money(other),
                "employerPension": money(base * EMPLOYER_PENSION), "netPay": money(gross - tax - pension - other)}

    def compute(self, user, body):
        period = self.get(self.periods, body.get("periodId") or 0, "Payroll period")
        if period["status"] == "Closed":
            raise ApiError(400, "The payroll period is closed.")
        lines = [self.line(e) for e in self.employees.values() if e["status"] == "Active"]
        if not lines:
            raise ApiError(400, "There is no active staff member to pay.")
        total = lambda key: money(sum(l[key] for l in lines))
        return {"periodId": period["id"], "periodName": period["name"], "status": "Draft", "createdBy": user,
                "employeeCount": len(lines), "grossPay": total("grossPay"), "totalTax": total("incomeTax"),
                "employeeDeductions": money(total("incomeTax") + total("employeePension") + total("otherDeductions")),
                "employerContributions": total("employerPension"), "netPay": total("netPay"), "lines": lines}

    def preview_run(self, user, body, q):
        return self.compute(user, body)

    def create_run(self, user, body, q):
        run = self.compute(user, body)
        for other in self.runs.values():
            if other["periodId"] == run["periodId"] and other["status"] != "Rejected":
                raise ApiError(409, f"Payroll run #{other['id']} already exists for this period.")
        run.update(id=self.new_id("run"), createdAtUtc=now())
        self.runs[run["id"]] = run
        return run

    def list_runs(self, user, body, q):
        return sorted(self.runs.values(), key=lambda r: -r["id"])

    def get_run(self, user, body, q, rid):
        return self.get(self.runs, rid, "Payroll run")

    def move_run(self, rid, expected, status):
        run = self.get(self.runs, rid, "Payroll run")
        if run["status"] != expected:
            raise ApiError(400, f"Payroll run #{run['id']} is {run['status']}, not {expected}.")
        run["status"] = status
        return run

    def submit_run(self, user, body, q, rid):
        return self.move_run(rid, "Draft", "Submitted")

    def approve_run(self, user, body, q, rid):
        if self.get(self.runs, rid, "Payroll run")["createdBy"] == user:
            raise ApiError(403, "Approval must be performed by a different user from the payroll creator.")
        run = self.move_run(rid, "Submitted", "Approved")
        run["approvedBy"] = user
        return run

    def reject_run(self, user, body, q, rid):
        comment = text(body, "comment", "A rejection reason")
        run = self.move_run(rid, "Submitted", "Rejected")
        run.update(rejectedBy=user, rejectionComment=comment)
        return run

    # ---- Providus stand-in -------------------------------------------------------------------
    def environment(self, user=None, body=None, q=None):
        bank = self.bank
        ready = bank["mode"] in bank["activated"]
        message = ("Generate the Providus virtual account first." if not bank["account"] else
                   "Ready for salary transfers." if ready else f"Activate the {bank['mode']} environment before transfers.")
        return {"mode": bank["mode"], "isActivated": ready, "canTransfer": ready and bool(bank["account"]),
                "statusMessage": message}

    def set_mode(self, user, body, q):
        mode = text(body, "mode").capitalize()
        if mode not in ("Test", "Live"):
            raise ApiError(400, "The mode must be Test or Live.")
        self.bank["mode"] = mode
        self.bank["activated"].discard(mode)
        return self.environment()

    def activate(self, user, body, q):
        self.bank["activated"].add(self.bank["mode"])
        return self.environment()

    def virtual_account(self, user=None, body=None, q=None):
        return dict(self.bank["account"] or {}, walletBalance=money(self.bank["balance"]))

    def generate_account(self, user, body, q):
        if not self.bank["account"]:
            self.bank["account"] = {"accountNumber": "51" + f"{secrets.randbelow(10**8):08d}",
                                    "accountName": self.company["name"] + " Payroll", "bankName": "Providus Bank"}
            if self.bank["mode"] == "Test":
                self.bank["balance"] += SANDBOX_FUNDING
                self.record("Credit", SANDBOX_FUNDING, "Successful", "Providus sandbox funding", "")
        return self.virtual_account()

    def record(self, kind, amount, status, name, account, **extra):
        item = dict(extra, transactionReference="PRV" + secrets.token_hex(6).upper(), transactionType=kind,
                    amount=money(amount), status=status, counterpartyName=name, counterpartyAccount=account,
                    timestampUtc=now(), mode=self.bank["mode"])
        self.transactions.insert(0, item)
        return item

    def pay(self, run, selected, narration):
        if run["status"] != "Approved":
            raise ApiError(400, "Only an approved payroll run can be paid.")
        if not self.environment()["canTransfer"]:
            raise ApiError(400, self.environment()["statusMessage"])
        details, debited = [], 0.0
        for l in run["lines"]:
            if selected and l["employeeId"] not in selected:
                continue
            employee = self.employees.get(l["employeeId"], {})
            account = employee.get("bankAccountNumber", "")
            if not account:
                status, message = "Failed", "No bank account number on the staff record."
            elif l["netPay"] > self.bank["balance"]:
                status, message = "Failed", "Insufficient wallet balance."
            else:
                self.bank["balance"] -= l["netPay"]
                debited += l["netPay"]
                interbank = employee.get("bankCode", "") not in ("", PROVIDUS_BANK_CODE)
                status, message = ("Pending", "Awaiting settlement by the beneficiary bank.") if interbank else ("Successful", "Transfer successful.")
            t = self.record("Transfer", l["netPay"], status, l["employeeName"], account, narration=narration, payrollRunId=run["id"])
            details.append({"employeeId": l["employeeId"], "employeeName": l["employeeName"], "status": status,
                            "amount": l["netPay"], "responseMessage": message, "transactionReference": t["transactionReference"]})
        failed = sum(d["status"] == "Failed" for d in details)
        pending = sum(d["status"] == "Pending" for d in details)
        status = ("Failed" if failed == len(details) else "PartiallyCompleted" if failed
                  else "Processing" if pending else "Completed")
        batch = {"id": self.new_id("batch"), "payrollRunId": run["id"], "status": status,
                 "reference": "CPB" + secrets.token_hex(5).upper(), "totalAmount": money(debited),
                 "successfulCount": sum(d["status"] == "Successful" for d in details), "failedCount": failed,
                 "paymentGateway": "Providus " + self.bank["mode"], "createdAtUtc": now()}
        self.batches[batch["id"]] = batch
        if status != "Failed":
            run["status"] = "Paid"
            self.periods[run["periodId"]]["status"] = "Paid"
        return {"status": status, "reference": batch["reference"], "batchId": batch["id"],
                "successfulTransfers": batch["successfulCount"], "failedTransfers": failed,
                "totalDisbursedAmount": batch["totalAmount"], "details": details}

    def disburse(self, user, body, q):
        run = self.get(self.runs, body.get("payrollRunId") or 0, "Payroll run")
        return self.pay(run, set(body.get("selectedEmployeeIds") or []), text(body, "narration"))

    def history(self, user, body, q):
        return self.transactions

    def requery(self, user, body, q):
        reference = text(body, "transactionReference", "Transaction reference")
        item = next((t for t in self.transactions if t["transactionReference"] == reference), None)
        if item is None:
            raise ApiError(404, f"Transaction {reference} was not found.")
        if item["status"] == "Pending":
            item["status"] = "Successful"
        return item

    def payments(self, user, body, q):
        run_id = int(q.get("payrollRunId", ["0"])[0])
        return [b for b in self.batches.values() if b["payrollRunId"] == run_id]

    def list_schedules(self, user, body, q):
        return list(self.schedules.values())

    def create_schedule(self, user, body, q):
        run = self.get(self.runs, body.get("payrollRunId") or 0, "Payroll run")
        if run["status"] != "Approved":
            raise ApiError(400, "Only an approved payroll run can be scheduled.")
        when = text(body, "scheduledDateUtc", "The date")
        try:
            datetime.strptime(when, "%Y-%m-%dT%H:%M:%SZ")
        except ValueError:
            raise ApiError(400, "The date must be in the form YYYY-MM-DDThh:mm:ssZ.")
        item = {"id": self.new_id("schedule"), "payrollRunId": run["id"], "periodId": run["periodId"],
                "scheduleName": text(body, "scheduleName", "Schedule name"), "paymentMode": text(body, "paymentMode"),
                "scheduledDateUtc": when, "targetAmount": run["netPay"], "staffCount": run["employeeCount"],
                "selectedStaffIds": body.get("selectedStaffIds") or [], "narration": text(body, "narration"),
                "status": "Scheduled", "createdBy": user}
        self.schedules[item["id"]] = item
        return item

    def execute_schedule(self, user, body, q, sid):
        item = self.open_schedule(sid)
        result = self.pay(self.runs[item["payrollRunId"]], set(item["selectedStaffIds"]), item["narration"])
        item.update(status="Failed" if result["status"] == "Failed" else "Executed", batchReference=result["reference"])
        return dict(item, result=result)

    def cancel_schedule(self, user, body, q, sid):
        item = self.open_schedule(sid)
        item["status"] = "Cancelled"
        return item

    def open_schedule(self, sid):
        item = self.get(self.schedules, sid, "Schedule")
        if item["status"] not in ("Scheduled", "Pending"):
            raise ApiError(400, f"Schedule #{item['id']} is already {item['status']}.")
        return item

    def run_due_schedules(self):
        for item in self.schedules.values():
            if item["status"] == "Scheduled" and item["scheduledDateUtc"] <= now():
                try:
                    self.execute_schedule(item["createdBy"], {}, {}, item["id"])
                except ApiError as error:
                    item.update(status="Failed", failureReason=str(error))

    # ---- dashboard, reports, payslips --------------------------------------------------------
    def dashboard(self, user, body, q):
        runs = [r for r in self.runs.values() if r["status"] != "Rejected"]
        latest = max(runs, key=lambda r: r["id"]) if runs else None
        period = self.periods[max(self.periods)] if self.periods else None
        sums = lambda key: money(sum(l[key] for l in latest["lines"])) if latest else 0.0
        paid_for = lambda run_id: money(sum(b["totalAmount"] for b in self.batches.values() if b["payrollRunId"] == run_id))
        activities = [{"label": "PAYE income tax", "category": "Tax", "value": sums("incomeTax"), "enabled": True},
                      {"label": "Employee pension", "category": "Contribution", "value": sums("employeePension"), "enabled": True},
                      {"label": "Employer pension", "category": "Contribution", "value": sums("employerPension"), "enabled": True},
                      {"label": "Grade deductions", "category": "Deduction", "value": sums("otherDeductions"), "enabled": True}]
        for component in self.components.values():
            value = sum(l["earnings"].get(component["code"], 0.0) for l in latest["lines"]) if latest else 0.0
            activities.append({"label": component["name"], "category": "Payment", "value": money(value), "enabled": component["isActive"]})
        return {"salaryBalance": money(self.bank["balance"]), "paidAmount": money(sum(b["totalAmount"] for b in self.batches.values())),
                "netPay": latest["netPay"] if latest else 0.0,
                "headcount": sum(e["status"] == "Active" for e in self.employees.values()),
                "latestPeriod": period,
                "chart": {"payments": paid_for(latest["id"]) if latest else 0.0, "taxes": sums("incomeTax"),
                          "deductions": sums("otherDeductions"),
                          "contributions": money(sums("employeePension") + sums("employerPension"))},
                "activities": activities}

    def register(self, user, body, q, rid):
        run = self.get(self.runs, rid, "Payroll run")
        keys = ("employeeNumber", "employeeName", "department", "baseSalary", "grossPay", "incomeTax",
                "employeePension", "otherDeductions", "netPay")
        return {"runId": run["id"], "period": run["periodName"], "status": run["status"],
                "lines": [{k: l[k] for k in keys} for l in run["lines"]],
                "totals": {k: run[k] for k in ("grossPay", "employeeDeductions", "employerContributions", "netPay")}}

    def statutory(self, user, body, q, rid):
        run = self.get(self.runs, rid, "Payroll run")
        staff = lambda l: self.employees.get(l["employeeId"], {})
        return {"runId": run["id"], "period": run["periodName"],
                "paye": {"total": run["totalTax"], "lines": [{"employeeName": l["employeeName"], "taxIdentifier": staff(l).get("taxIdentifier", ""), "amount": l["incomeTax"]} for l in run["lines"]]},
                "pension": {"employeeTotal": money(sum(l["employeePension"] for l in run["lines"])), "employerTotal": run["employerContributions"],
                            "lines": [{"employeeName": l["employeeName"], "pensionIdentifier": staff(l).get("pensionIdentifier", ""),
                                       "employee": l["employeePension"], "employer": l["employerPension"]} for l in run["lines"]]}}

    def department_costs(self, user, body, q, rid):
        run = self.get(self.runs, rid, "Payroll run")
        rows = {}
        for l in run["lines"]:
            row = rows.setdefault(l["department"], {"department": l["department"], "staffCount": 0, "grossPay": 0.0, "netPay": 0.0, "employerContributions": 0.0})
            row["staffCount"] += 1
            row["grossPay"] = money(row["grossPay"] + l["grossPay"])
            row["netPay"] = money(row["netPay"] + l["netPay"])
            row["employerContributions"] = money(row["employerContributions"] + l["employerPension"])
        for row in rows.values():
            row["totalCost"] = money(row["grossPay"] + row["employerContributions"])
        return {"runId": run["id"], "period": run["periodName"], "departments": list(rows.values())}

    def payslip_line(self, rid, eid):
        run = self.get(self.runs, rid, "Payroll run")
        line = next((l for l in run["lines"] if l["employeeId"] == int(eid)), None)
        if line is None:
            raise ApiError(404, f"Staff member {eid} has no line in payroll run #{run['id']}.")
        return run, line

    def payslip(self, user, body, q, rid, eid):
        run, line = self.payslip_line(rid, eid)
        employee = self.employees.get(line["employeeId"], {})
        return dict(line, runId=run["id"], period=run["periodName"], status=run["status"],
                    bankName=employee.get("bankName", ""), bankAccountNumber=mask(employee.get("bankAccountNumber", "")))

    def send_payslip(self, user, body, q, rid, eid):
        run, line = self.payslip_line(rid, eid)
        employee = self.employees.get(line["employeeId"], {})
        email, phone = employee.get("email", ""), employee.get("phone", "")
        if not email and not phone:
            raise ApiError(400, "The staff record has no email or phone number.")
        note = f"Payslip for {run['periodName']}: net pay NGN {line['netPay']:,.2f}"
        if email:
            print(f"[mail] to {email}: Payslip: {note}", flush=True)
        if phone:
            print(f"[sms] to {phone}: {note}", flush=True)
        at = email.find("@")
        return {"message": "Payslip sent by " + " and ".join(w for w, v in (("email", email), ("SMS", phone)) if v) + ".",
                "maskedEmail": email[:1] + "***" + email[at:] if at > 0 else "", "maskedPhone": mask(phone)}


S = Store()
N = r"(\d+)"
ROUTES = [(m, re.compile("^" + p + "$"), h) for m, p, h in [
    ("POST", "api/auth/login", S.login), ("POST", "api/auth/2fa/verify", S.verify_2fa),
    ("POST", "api/auth/forgot-password", S.forgot_password), ("POST", "api/auth/reset-password", S.reset_password),
    ("POST", "api/auth/change-password", S.change_password), ("GET", "api/company/profile", S.profile),
    ("GET", "api/dashboard", S.dashboard),
    ("GET", "api/departments", S.list_departments), ("POST", "api/departments", S.create_department),
    ("GET", "api/payment-structures", S.list_grades), ("POST", "api/payment-structures", S.save_grade),
    ("PUT", f"api/payment-structures/{N}", S.update_grade), ("DELETE", f"api/payment-structures/{N}/delete", S.delete_grade),
    ("GET", "api/pay-components", S.list_components), ("POST", "api/pay-components", S.create_component),
    ("GET", "api/employees", S.list_employees), ("POST", "api/employees", S.save_employee),
    ("PUT", f"api/employees/{N}", S.update_employee), ("POST", f"api/employees/{N}/apply-structure", S.apply_structure),
    ("GET", f"api/employees/{N}/pay-components", S.employee_components),
    ("POST", f"api/employees/{N}/pay-components", S.assign_component),
    ("DELETE", f"api/employees/{N}/pay-components/{N}", S.remove_component),
    ("GET", "api/payroll-periods", S.list_periods), ("POST", "api/payroll-periods", S.create_period),
    ("POST", f"api/payroll-periods/{N}/close", S.close_period),
    ("POST", "api/payroll-runs/preview", S.preview_run), ("POST", "api/payroll-runs", S.create_run),
    ("GET", "api/payroll-runs", S.list_runs), ("GET", f"api/payroll-runs/{N}", S.get_run),
    ("POST", f"api/payroll-runs/{N}/submit", S.submit_run), ("POST", f"api/payroll-runs/{N}/approve", S.approve_run),
    ("POST", f"api/payroll-runs/{N}/reject", S.reject_run),
    ("GET", f"api/payroll-runs/{N}/payslips/{N}", S.payslip), ("POST", f"api/payroll-runs/{N}/payslips/{N}/send", S.send_payslip),
    ("GET", f"api/reports/payroll-register/{N}", S.register), ("GET", f"api/reports/statutory/{N}", S.statutory),
    ("GET", f"api/reports/department-costs/{N}", S.department_costs),
    ("GET", "api/providus/environment", S.environment), ("POST", "api/providus/environment/mode", S.set_mode),
    ("POST", "api/providus/environment/activate", S.activate),
    ("GET", "api/providus/virtual-account", S.virtual_account), ("POST", "api/providus/virtual-account/generate", S.generate_account),
    ("POST", "api/providus/disburse", S.disburse), ("GET", "api/providus/history", S.history),
    ("POST", "api/providus/requery", S.requery), ("GET", "api/payments", S.payments),
    ("GET", "api/payroll/schedules", S.list_schedules), ("POST", "api/payroll/schedules", S.create_schedule),
    ("POST", f"api/payroll/schedules/{N}/execute", S.execute_schedule), ("POST", f"api/payroll/schedules/{N}/cancel", S.cancel_schedule),
]]
PUBLIC = {S.login, S.verify_2fa, S.forgot_password, S.reset_password}
LOCK = threading.Lock()


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        url = urlsplit(self.path)
        path = url.path.strip("/")
        try:
            length = int(self.headers.get("Content-Length") or 0)
            body = json.loads(self.rfile.read(length) or b"{}") if length else {}
            if not isinstance(body, dict):
                raise ApiError(400, "The request body must be a JSON object.")
            matches = [(method, h, m.groups()) for method, r, h in ROUTES for m in [r.match(path)] if m]
            found = next(((h, groups) for method, h, groups in matches if method == self.command), None)
            if not matches:
                raise ApiError(404, f"No API at {path}.")
            if found is None:
                raise ApiError(405, f"{self.command} is not allowed on {path}.")
            handler, groups = found
            with LOCK:
                user = None
                if handler not in PUBLIC:
                    auth = self.headers.get("Authorization", "")
                    user = S.tokens.get(auth[7:]) if auth.startswith("Bearer ") else None
                    if user is None:
                        raise ApiError(401, "Sign in again: the session is missing or has expired.")
                S.run_due_schedules()
                status, result = 200, handler(user, body, parse_qs(url.query), *groups)
        except ApiError as error:
            status, result = error.status, {"message": str(error)}
        except (ValueError, KeyError) as error:
            status, result = 400, {"message": f"Bad request: {error}"}
        payload = json.dumps(result).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(payload)))
        self.end_headers()
        self.wfile.write(payload)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any

    def log_message(self, fmt, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print(f"CarePayroll API replacement listening on http://127.0.0.1:{port}/", flush=True)
    server.serve_forever()
